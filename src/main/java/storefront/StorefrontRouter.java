package storefront;

import app.antispam.BadWordFilter;
import app.antispam.SpamFilter;
import app.customer.CustomerCreateServlet;
import app.customer.CustomerLedgerServlet;
import app.db.CachingResultSet;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.sales.SalesInvoicePrinter;
import app.sales.SalesInvoiceWriteServlet;
import app.sales.SalesInvoiceWriteServlet2;
import app.sales.SalesJournalPrinter;
import app.sales.SalesReceiptPrinter;
import app.session.SessionSettings;
import app.voucher.PaymentVoucherServlet;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DefaultReport;
import app.web2.ParameterRequestWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

import nl.captcha.Captcha;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

@WebServlet(name = "storefront_router", urlPatterns = {"/s/*"})
public class StorefrontRouter extends BaseServlet{
@Override
	public void renderPage(final HttpServletRequest request,final HttpServletResponse response,final DbConnector db,final SessionSettings settings){
		
	int sourceconfigid=0;
	String pageid="";
	boolean configInPath=false;
	int k=0;
	// Example: path info /7/product/p12 trims to 7/product/p12 and splits into [7, product, p12];
	// 7 becomes the config id, product the page id, and k ends at 2 so the product branch reads
	// p12. Path info /cart gives no config id, page id cart and k of 1. An empty path leaves the
	// page id empty, which shows the index page.
	String urlpath= AppHelper.trimChar(request.getPathInfo(), '/');
	String []rparams=null;
	if(urlpath!=null && !urlpath.isEmpty()){
		rparams=urlpath.split("/");
		k=0;
		if(rparams.length>k){
			// Only a first segment that parses to a value above zero is taken as the config id and
			// consumed; otherwise it stays in place and becomes the page id.
			final int pathConfigId=AppHelper.parseIntOrZero(rparams[k]);
			if(pathConfigId>0){
				sourceconfigid=pathConfigId;
				k++;
				configInPath=true;
			}
		}
		if(rparams.length>k){
		pageid=rparams[k++];
		}
	}
	
	
		// Fallback order when the path gives no id: the s_configid held in settings, then the
		// first row of storefront_config; the query has no ORDER BY, so that row is whichever the
		// database returns first.
		if(sourceconfigid==0){
			//nothing given in request
			if(settings.getIntSetting("s_configid")>0){//session has it
				sourceconfigid=settings.getIntSetting("s_configid");
			}else{//get first store
				final ResultSetWrapper rs=db.query("select `s_configid` from `storefront_config` limit 1 ");
				if(rs.next()){
					sourceconfigid=rs.getInt("s_configid");
				}
				rs.refreshRows();
			}
		}
	
	if(sourceconfigid==0){
		return;
	}else{
		
		// Settings are reused across requests and reloaded only when none are loaded yet or they
		// belong to another store id. A missing config row ends the request with nothing written.
		// After loading, the store's owner account (s_UserID) and the company data are loaded for
		// that user.
		if(!settings.settingsLoaded||(settings.getIntSetting("s_configid")!=sourceconfigid)){
			//load settings from DB
			final ResultSetWrapper effectiverspageconfig=db.query("select * from `storefront_config` where `s_configid`="+sourceconfigid+" ");
			if(effectiverspageconfig.next()){
				settings.loadSettingsRow(effectiverspageconfig);
				settings.setLocationId(effectiverspageconfig.getInt("s_configid"));
				settings.setUserId(effectiverspageconfig.getInt("s_UserID"));
				
				//auto template (0) or one without its own folder: the plain set in t1
				String template=effectiverspageconfig.getInt("s_Template")==0?"c"+settings.getClientId():effectiverspageconfig.getString("s_Template");
				// Template folder: an s_Template of 0 means the client folder c<clientId> (client
				// 5 gives WEB-INF/store/tc5), any other value is used as given; if that folder has
				// no index.jsp, folder t1 is used. The chosen name is stored back in s_Template,
				// and the forwards below build their paths from it.
				if(!new File(settings.webappPath+"/WEB-INF/store/t"+template+"/"+"index.jsp").exists()){
					template="1";
				}
				settings.putStringSetting("s_Template", template);
			}else{
				return;
			}

			effectiverspageconfig.refreshRows();
			AppHelper.loadUserAccount(db, settings, settings.getUserId());
			AppHelper.loadCompanyData(db, settings);
		}

		// Base URLs for templates: __sitebasebase is the application base and __sitebase adds /s/
		// plus, when the config id came from the path, that id, e.g. <base>/s/7/. resetPassword,
		// submitContactForm and placeOrder read __sitebase, so they rely on this step running
		// before the dispatch below.
		String basebase=AppHelper.getBaseUrl(request) ;
		String sitebase=basebase+"/s/";
		if(configInPath){
			sitebase=sitebase+sourceconfigid+"/";
		}
		// Templates get the settings object as __u and the database connector as __c.
		request.setAttribute("__sitebasebase", basebase);
		request.setAttribute("__sitebase", sitebase);
		request.setAttribute("__u", settings);
		request.setAttribute("__c", db);
		settings.headlessMode=true;
		// Each page id either forwards to the template JSP of the same kind or calls a handler;
		// ids not listed fall to the default branch.
		switch(pageid){
    case "":
    case "index":
	    		AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/index.jsp");
	    		break;
    case "login":
	    		AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/login.jsp");
	    		break;
    case "logout":
				logoutCustomer(request, response, db, settings);
				break;
    case "contact":
	    		AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/contact.jsp");
	    		break;
		
    case "sendcontactus":
	    		submitContactForm(request, response, db, settings);
	    		break;
		
	case "product":
			// The argument after product is a type letter followed by an id: p12 sets producttype
			// p and productid 12. Without an argument the product page gets neither attribute.
			if(rparams!=null && rparams.length>k){
				final String dir=rparams[k].substring(1);
				final String ptype=rparams[k].substring(0,1);
				request.setAttribute("productid", dir);
				request.setAttribute("producttype", ptype);
			}
			AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/product.jsp");
		    break;
	
	case "products":
	case "category":
	case "class":
        	// products, category and class share products.jsp; the argument is set as categoryid
        	// or classid only for the last two, so a plain products listing ignores it.
        	if(rparams!=null && rparams.length>k){
        		if(pageid.equals("category")){
        			request.setAttribute("categoryid", rparams[k]);
        		}
        		if(pageid.equals("class")){
        			request.setAttribute("classid", rparams[k]);
        		}
        	}
		    AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/products.jsp");
		    break;
		    
		    
	// addtocart and updatecart answer with a short text body written by the handler itself, not a
	// page; applydvoucher forwards back to the cart page.
	case "addtocart":
		           addToCart(request, response, db, settings);
		           break;
    case "updatecart":
                   updateCart(request, response, db, settings);
                   break;
    case "applydvoucher":
    	           applyVoucher(request, response, db, settings);
                   break;
		    
    case "cart":
		           AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/cart.jsp");
		           break;
		    
		    
    // Checkout and order placement need a non-blank s_cart_items; with an empty cart the visitor
    // is shown the cart page instead.
    case "checkout":
    	           if(AppHelper.isNotBlank(settings.getSettingText("s_cart_items"))){
    	        	   AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/checkout.jsp");  
    	           }else{
    	        	   AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/cart.jsp");
    	           }
    	           break;
    case "placeorder":
    	           if(AppHelper.isNotBlank(settings.getSettingText("s_cart_items"))){
    	        	   placeOrder(request, response, db, settings);
    	           }else{
    	        	   AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/cart.jsp");
    	           }
    	           break;
    	           
    case "pay_finished":    	          
		           handlePaymentResult(request,response,db,settings);
		           break;
		           
    case "dologin": 
		           doLogin(request,response,db,settings);
		           break;
		           
    case "changepassword": 
		           changePassword(request,response,db,settings);
		           break;
		           
    case "resetpassword": 
		           resetPassword(request,response,db,settings);
		           break;
		           
    // From here through transactiondetails each branch calls checkCustomerSession first, which
    // logs the customer out and calls AppHelper.throwServletFinished when no customer is logged in
    // or the login has gone stale.
    case "profile":
                   checkCustomerSession(request, response, db, settings);
    	           AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/profile.jsp");
    	           break;
		           
    case "ledger":
		           checkCustomerSession(request, response, db, settings);
		           // The ledger is produced by CustomerLedgerServlet in rpMode 1 with CustomerID
		           // set from the logged-in customer and the date range from AppHelper.startDate
		           // and stopDate; its output is captured and handed to ledger.jsp as pagecontent.
		           final CapturingResponse pageout=new CapturingResponse(response);
		           final TreeMap<String,String[]>params=new TreeMap<>();
		           params.put("CustomerID",new String[]{settings.getSettingText("s_customer_id")});
		           params.put("rpMode",new String[]{"1"});
		           final String startDate=AppHelper.startDate(request, settings);
		           final String stopDate=AppHelper.stopDate(request, settings);
		           params.put("startDate",new String[]{startDate});
		           params.put("stopDate",new String[]{stopDate});
		           dispatchToClass(new ParameterRequestWrapper(request,params),pageout,db,settings,"/Cust_Ledger.jsp",CustomerLedgerServlet.class);
		           request.setAttribute("pagecontent", pageout.getContent());
		          
    	           AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/ledger.jsp");
    	           break;
    case "vieworders":
		          checkCustomerSession(request, response, db, settings);
    	          AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/vieworders.jsp");
    	          break;	           

    case "transactiondetails":
                   checkCustomerSession(request, response, db, settings);
                   // Expects two arguments after transactiondetails, a document type and then an
                   // id: transactiondetails/1/42 shows invoice 42. Nothing is rendered into
                   // pagecontent unless the id is above zero.
                   if(rparams!=null && rparams.length>k){
		           	final int mdpType=AppHelper.parseIntStripped(rparams[k]);
		           	final int ID=AppHelper.parseIntStripped(rparams[k+1]);
		           	
		           if(ID>0){
		            String pagetitle="";
			        final CapturingResponse pageoutput=new CapturingResponse(response);
			        final TreeMap<String,String[]>hardparams=new TreeMap<>();
			        	// The printer receives the logged-in customer's id from settings alongside
			        	// the document id taken from the path.
			        	hardparams.put("ID",new String[]{ID+""});
			        	hardparams.put("CustomerID",new String[]{settings.getSettingText("s_customer_id")});
				       	hardparams.put("dontshowheader",new String[]{"true"});
				       	hardparams.put("__mailattacher",new String[]{"true"});
				       	hardparams.put("css4pdfprint",new String[]{"true"});
				       	hardparams.put("html4mail",new String[]{"true"});
				       	
		          // Type codes: 0 quotation (the invoice printer with type p), 1 invoice, 2
		          // payment receipt, 3 and 4 the fund-note journal, 5 payment voucher. Any other
		          // code leaves the title empty and the captured content blank, so only the
		          // appended style reaches the page.
		          switch(mdpType){
				       	case 0: pagetitle=settings.getQuotationLabel()+" No:"+ID;
				       	        hardparams.put("type",new String[]{"p"});
		          			    dispatchToClass(new ParameterRequestWrapper(request,hardparams),pageoutput,db,settings,"/Sales_InvoicePrinter.jsp",SalesInvoicePrinter.class);
		          			    break;
				       		  
					    case 1:	pagetitle=settings.getInvoiceLabel()+" No:"+ID;
						      	dispatchToClass(new ParameterRequestWrapper(request,hardparams),pageoutput,db,settings,"/Sales_InvoicePrinter.jsp",SalesInvoicePrinter.class);
	              		        break;
				           
					    case 2: pagetitle="Payment Receipt No:"+ID;
	                            dispatchToClass(new ParameterRequestWrapper(request,hardparams),pageoutput,db,settings,"/Sales_ReceiptPrinter.jsp",SalesReceiptPrinter.class);
					            break;
				            
					    case 3:
				    	
					    case 4: pagetitle=settings.getFundNoteLabel()+" No:"+ID;
	                        	dispatchToClass(new ParameterRequestWrapper(request,hardparams),pageoutput,db,settings,"/Sales_JournalPrinter.jsp",SalesJournalPrinter.class);
	                            break;
				            
					    case 5: pagetitle="Payment Voucher No:"+ID;
						     	dispatchToClass(new ParameterRequestWrapper(request,hardparams),pageoutput,db,settings,"/PVoucher_Printer.jsp",PaymentVoucherServlet.class);			     	
						     	break;
		          }
				       	
		        request.setAttribute("pagetitle", pagetitle);
		        // The appended style widens the printed document's #Container to the full width of
		        // the general page.
		        request.setAttribute("pagecontent", pageoutput.getContent()+"<style type=\"text/css\">#Container{width:100% !important;}</style>");
		        }
		      }
    	      AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/pagegeneral.jsp");
    	      break;
    
		       
    case "p":
    case "page":
	    		if(rparams!=null && rparams.length>k){
		        	request.setAttribute("pagename", rparams[k]);
		        }
	    		AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/page.jsp");
		        break;
  default:
		    // Any other page id is looked up as a JSP of that name in the template folder, so a
		    // template can add pages without a branch here; a missing file shows 404.jsp.
		    if(new File(settings.webappPath+"/WEB-INF/store/t"+settings.getSettingText("s_Template")+"/"+pageid+".jsp").exists()){
		    	AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/"+pageid+".jsp");
		    }else{
		    	AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/404.jsp");
		    }
		    break;
		}
  }
}

// Guards customer pages. A login counts as live when s_customer_id is above zero and
// s_customer_info_valid lies within the last 1200 seconds; each passing check resets that
// timestamp, so the limit runs from the last guarded page. Example: stamp 1000 at time 2100 passes
// (2100-1200 is 900), at 2300 it fails (1100). On failure the customer is logged out, which
// already forwards to login.jsp, before AppHelper.throwServletFinished is called.
private void checkCustomerSession(final HttpServletRequest request,final HttpServletResponse response,final DbConnector db,final SessionSettings settings) {
if(settings.getIntSetting("s_customer_id")>0&&(settings.getLongSetting("s_customer_info_valid")>(AppHelper.epochSeconds()-1200))){
	settings.putStringSetting("s_customer_info_valid", AppHelper.epochSeconds()+"");
}else{
	logoutCustomer(request, response, db, settings);
	AppHelper.throwServletFinished();
}
}

// Clears login state: customer id back to 0, stored customer record and timestamp removed. Cart
// and voucher keys are left alone, so a cart survives logout. Ends by showing login.jsp.
private void logoutCustomer(final HttpServletRequest request,final HttpServletResponse response,final DbConnector db,final SessionSettings settings) {
settings.putStringSetting("s_customer_id", "0");
settings.removeSetting("s_customer_rs");
settings.removeSetting("s_customer_info_valid");

AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/login.jsp");
}
// Shows changepassword.jsp and, when the form was submitted (add_save present), first changes the
// logged-in customer's password. Success text goes to the header buffer and failure text to the
// footer buffer for the page forwarded to. Passwords are stored as sha1 applied twice, computed in
// SQL, the same form doLogin compares against.
private void changePassword(final HttpServletRequest request,final HttpServletResponse response,final DbConnector db,final SessionSettings settings) {
	checkCustomerSession(request, response, db, settings);
	
if(AppHelper.isNotNullString(AppHelper.getRequestParam(request, "add_save"))){
		
		try{
			
			final String cpass=AppHelper.getTrimmedParam(request, "cpass");
			final String npass=AppHelper.getTrimmedParam(request, "npass");
			final String npass2=AppHelper.getTrimmedParam(request, "npass2");
			// Checks run in this order: current password, new password, then the two new entries
			// matching; the first failure's text becomes the footer message.
			if(cpass.isEmpty()){
				throw new Exception("Current Password not provided");	
			}else  if(npass.isEmpty()){
				throw new Exception("New Password not provided");
			}else if(!npass.equals(npass2)){
				throw new Exception("Re-entered Password is different");
			}
			
			// The current password must match for this customer id; a mismatch is handled by
			// logging the customer out instead of showing an error.
			final ResultSetWrapper rs=db.query("SELECT `Password` FROM `customers` where `ID`='"+settings.getIntSetting("s_customer_id")+"' and "+" `Password`=sha1(sha1('"+AppHelper.escapeSqlString(cpass)+"'))");
			if(rs.getRowCount()!=1){
				logoutCustomer(request, response, db, settings);
				AppHelper.throwServletFinished();
			}
			final int result=db.executeUpdate("update `customers` set `Password`=sha1(sha1('"+AppHelper.escapeSqlString(npass)+"')) where `ID`="+settings.getIntSetting("s_customer_id"));
			// An update count of zero or less reports the database's own error message as the
			// failure.
			if(result<=0){
				throw new Exception(db.getErrorMessage());
			}else{
				settings.setHeaderBuffer("Password Changed");
			}
			
		}catch(Exception ex){
			settings.setFooterBuffer(ex.getMessage());
		}
	}
	
	AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/changepassword.jsp");
	

}

// Issues a new password on form submit, with no login needed: the captcha held in the session, the
// email and the mobile number must all check out, then a random 8-digit password replaces the old
// one and is mailed to the customer. resetpassword.jsp is shown afterwards whatever the outcome,
// with the result in the header or footer buffer.
private void resetPassword(final HttpServletRequest request,final HttpServletResponse response,final DbConnector db,final SessionSettings settings) {
	if(AppHelper.isNotNullString(AppHelper.getRequestParam(request, "add_save"))){
		
		try{
			
		    final HttpSession session=request.getSession(true);
			final String code=AppHelper.getStringParam(request, "captcha");
			if(!AppHelper.isNotBlank(code)){
				// The simpleCaptcha attribute is removed whether the code is blank, wrong or
				// right, so one generated code can be tried once and a retry needs a new image.
				session.removeAttribute("simpleCaptcha");		  
				throw new Exception("Please Fill The Form Completly");
			}else if(!((Captcha)session.getAttribute("simpleCaptcha")).isCorrect(code)){
				session.removeAttribute("simpleCaptcha");
				throw new Exception("Wrong security code! You may try again");
			}
			session.removeAttribute("simpleCaptcha");
		
			final String email=AppHelper.getTrimmedParam(request, "email");
			if(email.isEmpty()){
				throw new Exception("Email  not given");	
			}
			final String mobile=AppHelper.getStringParam(request, "mobile");
			
			AppHelper.getStringParam(request, "name");
			
			// The customer is found by email alone; the mobile number given must then equal the
			// stored MobileNumber under String.equals, so any difference in formatting counts as a
			// mismatch.
			final ResultSetWrapper rs=db.query("SELECT * FROM `customers` where `Email`='"+AppHelper.escapeSqlString(email) +"'  limit 1");
			if(rs.getRowCount()!=1){
				throw new Exception("Email Invalid or not found");	
			}
			rs.next();
			
			final String mbile2=rs.getString("MobileNumber");
			
			final String ID=rs.getString("ID");

			if(!mobile.equals(mbile2)){
				throw new Exception("Mobile number provided does not tally with what is in our database");	
			}
			// The new password is eight random digits, stored with the same double sha1 as login
			// uses; the plain value is put into the email body.
			final String newpass=AppHelper.randomDigits(8);
			db.executeUpdate("update `customers` set `Password`=sha1(sha1('"+newpass+"')) where `ID`='"+ID+"'  limit 1");
			
			
			// Relies on renderPage having set __sitebase; the link in the mail points back to this
			// store's base URL.
			final String basebase=request.getAttribute("__sitebase").toString();
			
			String mailbody="<h3 >Your New Password for accesssing "+settings.getSettingText("s_StoreName")+"  </h3><br/>";
			mailbody=mailbody+"<label>Email:"+email +"</label><br/>";
			mailbody=mailbody+"<label> New Password: "+newpass +"</label><br/>";
			mailbody=mailbody+"<p>When you login, you can then change your password to what you like best</p><br/>";
			mailbody=mailbody+"<a href=\""+basebase+" \">"+basebase+"</a></p>";
			
			
		sendMail(db, settings, email, "Your new Password for "+settings.getSettingText("s_StoreName"), mailbody);
		settings.setHeaderBuffer("A new password has been generated and sent to your Email: "+email);
			
		}catch(Exception ex){
			settings.setFooterBuffer(ex.getMessage());
		}
	}
	
	AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/resetpassword.jsp");
	
}

// Handles the contact form: spam checks first, then required fields, then an email to the store's
// s_ContactEmail address. contact.jsp is shown again in the end, with the thank-you in the header
// buffer or the failure in the footer buffer.
private void submitContactForm(final HttpServletRequest request,final HttpServletResponse response,final DbConnector db,final SessionSettings settings) {
				try{
					//honeypot fields
					if(AppHelper.isNotBlank(AppHelper.getParam(request,"EmailAddress_"))){
						SpamFilter.recordSpam(request,"honeypot");
						throw new Exception("Please Fill The Feed Back Form Completly");
					}
					// tpfs1 carries an epoch-seconds time sent with the form; a missing or zero
					// value is rejected. If fewer than 5 seconds have passed since it, e.g. tpfs1
					// of 1000 checked at 1003 giving 3, the post is recorded as spam and rejected.
					final long tpfs1=AppHelper.parseLongValue(AppHelper.getParam(request,"tpfs1"));
					if(tpfs1==0){
						throw new Exception("Please Fill The Feed Back Form Completly");
					}
					final long timeElapsed=AppHelper.epochSeconds()-tpfs1;
					if(timeElapsed<5){
						SpamFilter.recordSpam(request,"less than 5 sec form submition");
					}
					if(timeElapsed<5){//this person was too fast
						throw new Exception("Please Fill The Feed Back Form Completly");
					}
					//end honeypot
					
					
					final String Subject=AppHelper.getStringParam(request, "Subject");
					final String Name=AppHelper.getStringParam(request, "Name");
					final String Email=AppHelper.getStringParam(request, "Email");
					final String Mobile=AppHelper.getStringParam(request, "Mobile");
					final String Message=AppHelper.getStringParam(request, "Message");
					
					// Subject, name and message are checked together against BadWordFilter; a hit
					// is recorded as spam before rejecting.
					if(BadWordFilter.containsBannedWord(Subject+" "+Name+" "+Message)){
						SpamFilter.recordSpam(request,"Spammy Words in form");
						throw new Exception("Looks like the info provided contains spammy words");
					}
					
					// Line breaks in the message become <br/> so they survive in the HTML mail.
					final String Message2=AppHelper.replaceAllIn("\r\n", "<br/>", Message);
					
					// A field that is empty or still holds its placeholder text counts as missing;
					// the subject is not required.
					if(AppHelper.isEmptyOrEquals(Name, "Your Name or Company Name")||
					   AppHelper.isEmptyOrEquals(Email, "Your E-Mail")||
					   AppHelper.isEmptyOrEquals(Mobile, "Your Mobile Number")||
					   AppHelper.isEmptyOrEquals(Message2, "Enter Your Message Here")){
						throw new Exception("Please Fill The Feed Back Form Completly");
					}
					
					final String basebase=request.getAttribute("__sitebase").toString();
				
					String mailbody=Subject+" <br /> <br />";
					mailbody=mailbody+"Website: "+basebase+"<br />";
					mailbody=mailbody+"Date/Time: "+AppHelper.formatDateTimeLocal(settings.timeZoneOffset)+"<br />";
					mailbody=mailbody+"Visitor Name: "+Name+"<br />";
					mailbody=mailbody+"Visitor Email: "+Email+"<br />";
					mailbody=mailbody+"Visitor Mobile: "+Mobile+"<br />";
					mailbody=mailbody+"<br /><br />";
					mailbody=mailbody+"Message/Enquiry: <br />"+Message2+"<br />";
					
					final String email_subject=Subject+" via Contact form at "+basebase;
					
			    // The mail goes through sendMail, which prints it to standard output instead of
			    // sending when AppHelper.mailTestMode is on.
			    sendMail(db, settings, settings.getSettingText("s_ContactEmail"), email_subject, mailbody);
				settings.setHeaderBuffer("Thanks for Your Enquiry/Request. One of our representatives will reply you soon");
					
				}catch(Exception ex){
					settings.setFooterBuffer(ex.getMessage());
				}
	AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/contact.jsp");
}

// Adds qty of one item to the cart. The cart is held in settings as two comma lists kept in step,
// s_cart_items (ids such as p12, where p marks a product and another letter a service, as
// placeOrder reads them) and s_cart_qtys, plus the running totals s_cart_count and s_cart_amount.
// The price comes from the request and qty times price is added to the amount. The reply body is
// the count, a comma, the currency entity and the amount.
private void addToCart(final HttpServletRequest request,final HttpServletResponse response,final DbConnector db,final SessionSettings settings) {
	//get psid
	final String psid=AppHelper.getTrimmedParam(request, "psid");
	final int qty=AppHelper.getIntParam(request, "qty");
	final int price=AppHelper.getIntParam(request, "price");
	String cartItems=settings.getSettingText("s_cart_items");
	String cartQtys=settings.getSettingText("s_cart_qtys");
	int cartItemsCount=settings.getIntSetting("s_cart_count");
	int cartPrice=settings.getIntSetting("s_cart_amount");
	cartItemsCount=cartItemsCount+qty;
	cartPrice=cartPrice+(price*qty);
	// An empty cart splits into one empty entry, which matches no non-empty psid, so the first
	// item falls through to the append branch.
	String []items=cartItems.split(",");
	String []qtys=cartQtys.split(",");
	boolean found=false;
	int i=0;
	// An existing line has its quantity increased: items p1,s2 with qtys 1,3 plus s2 with qty 2 at
	// price 100 gives qtys 1,5, the count up by 2 and the amount up by 200.
	for(i=0;i<items.length;++i){
		if(items[i].equals(psid)){//items exists
			found=true;
			qtys[i]=(AppHelper.parseIntStripped(qtys[i])+qty)+"";
		}
	}
	// A new id is appended to both lists and the arrays are split again so the rebuild below
	// includes it.
	if(!found){
			cartItems=AppHelper.isNotBlank(cartItems)?(cartItems+","+psid):psid;
			cartQtys=AppHelper.isNotBlank(cartQtys)?(cartQtys+","+qty):(qty+"");
			items=cartItems.split(",");
			qtys=cartQtys.split(",");
	}
	
	//rebuild the comma separated lists
	cartItems="";
	cartQtys="";
	// Rebuilding from the arrays writes back quantities changed in place above; the leading comma
	// each list starts with is stripped afterwards.
	for(i=0;i<items.length;++i){
		cartItems=cartItems+","+items[i];
		cartQtys=cartQtys+","+qtys[i];
	}
	cartItems=AppHelper.removeLeading(cartItems, ',');
	cartQtys=AppHelper.removeLeading(cartQtys, ',');
	
	settings.putStringSetting("s_cart_items", cartItems);
	settings.putStringSetting("s_cart_qtys", cartQtys);
	settings.putIntSetting("s_cart_amount", cartPrice);
	settings.putIntSetting("s_cart_count", cartItemsCount);
	// Example reply: a count of 3 and an amount of 1500 give 3, then the currency entity, then
	// 1500.
	AppHelper.writeResponse(response, new StringBuilder(cartItemsCount+","+settings.getCurrencyHtmlEntity()+cartPrice));
}


// Sets an item's quantity to qty instead of adding to it and moves the totals by the difference,
// using the request price for both the old and the new quantity. A quantity of 0 removes the line.
private void updateCart(final HttpServletRequest request,final HttpServletResponse response,final DbConnector db,final SessionSettings settings) {
	//get psid
	final String psid=AppHelper.getTrimmedParam(request, "psid");
	final int qty=AppHelper.getIntParam(request, "qty");
	final int price=AppHelper.getIntParam(request, "price");
	String cartItems=settings.getSettingText("s_cart_items");
	String cartQtys=settings.getSettingText("s_cart_qtys");
	int cartItemsCount=settings.getIntSetting("s_cart_count");
	int cartPrice=settings.getIntSetting("s_cart_amount");
	int oqty=0;
	String []items=cartItems.split(",");
	String []qtys=cartQtys.split(",");
	boolean found=false;
	int i=0;
	// oqty keeps the previous quantity so the totals can be corrected; an id not in the cart
	// leaves it at 0.
	for(i=0;i<items.length;++i){
		if(items[i].equals(psid)){//items exists
			found=true;
			oqty=AppHelper.parseIntStripped(qtys[i]);
			qtys[i]=qty+"";
		}
	}
	// An id not in the cart is appended only when qty is above zero, so setting 0 on an unknown
	// item changes neither lists nor totals.
	if((!found)&(qty>0)){
			cartItems=AppHelper.isNotBlank(cartItems)?(cartItems+","+psid):psid;
			cartQtys=AppHelper.isNotBlank(cartQtys)?(cartQtys+","+qty):(qty+"");
			items=cartItems.split(",");
			qtys=cartQtys.split(",");
	}
	// Example: a line at qty 3 set to 1 at price 100 lowers the count by 2 and the amount by 200
	// (300 out, 100 in).
	cartItemsCount=cartItemsCount-oqty+qty;
	cartPrice=cartPrice-(oqty*price)+(qty*price);
	
	//strip off empty quantities
	cartItems="";
	cartQtys="";
	for(i=0;i<items.length;++i){
		// Lines whose quantity text is exactly 0 are left out of both lists, which is how a line
		// is removed.
		if(!qtys[i].equals("0")){
			cartItems=cartItems+","+items[i];
			cartQtys=cartQtys+","+qtys[i];
		}
	}
	cartItems=AppHelper.removeLeading(cartItems, ',');
	cartQtys=AppHelper.removeLeading(cartQtys, ',');

	settings.putStringSetting("s_cart_items", cartItems);
	settings.putStringSetting("s_cart_qtys", cartQtys);
	settings.putIntSetting("s_cart_amount", cartPrice);
	settings.putIntSetting("s_cart_count", cartItemsCount);
	AppHelper.writeResponse(response, new StringBuilder(cartItemsCount+","+settings.getCurrencyHtmlEntity()+cartPrice));
}

// Applies a discount voucher from dvoucher, compared lower-cased. A match needs Status 1,
// ValidTill today or later, and a LocationID of 0 or this store's config id. On a match, code,
// discount text and minimum amount are stored in settings for placeOrder; on a miss code and
// discount are cleared and an error text is set. An empty code changes nothing. The cart page is
// shown either way.
private void applyVoucher(final HttpServletRequest request,final HttpServletResponse response,final DbConnector db,final SessionSettings settings) {
	final String dvoucher=AppHelper.getTrimmedParam(request, "dvoucher").toLowerCase();
	if(!dvoucher.isEmpty()){
	final ResultSetWrapper rs=db.query("select * from `dvoucher` where `Status`=1 and `ValidTill`>=CURDATE() and  `Code`='"+AppHelper.escapeSqlString(dvoucher)+"' and (`LocationID`=0 OR `LocationID`="+settings.getSettingText("s_configid")+")");
	if(rs.next()){
		settings.putStringSetting("s_cart_discount_code", rs.getString("Code"));
		settings.putStringSetting("s_cart_discount", rs.getString("Discount"));
		settings.putStringSetting("s_cart_discount_mm", rs.getString("MinimumAmount"));
		settings.putStringSetting("s_cart_discount_error", "");
	}else{
		settings.putStringSetting("s_cart_discount_code", "");
		settings.putStringSetting("s_cart_discount", "");
		settings.putStringSetting("s_cart_discount_error", "Given Discount Voucher is not valid");
	}
	rs.refreshRows();
	}
	AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/cart.jsp");
	
}
// Turns a paid quotation into a sales invoice. t_payorders is an online_payments row whose
// QuotationID names an invoicep row; that quotation's product and service lines are re-encoded as
// ItemsData and sent to SalesInvoiceWriteServlet as supplied and fully paid. On success the new
// invoice id is written to the payment row's InvoiceID; otherwise an exception carrying the
// servlet's error text is thrown, which @SneakyThrows lets out without a throws clause.
@SneakyThrows
private void createInvoiceFromQuotation(final HttpServletRequest request,final HttpServletResponse response,final DbConnector db,final SessionSettings settings,final ResultSetWrapper t_payorders){
		int itemcount=0;
		final StringBuilder itemsdata=new StringBuilder();
		final ResultSetWrapper quotation=db.query(" select *  from `invoicep`  where `ID`='"+t_payorders.getString("QuotationID")+"'");
		
	quotation.next();
	Map<String,String> hardparams=new HashMap<>();
	hardparams.put("PInvoiceID",t_payorders.getString("QuotationID")+"");
	// Each ItemsData line is a newline, then type (1 product, 0 service), id, qty, unit price,
	// taxable flag, UnitPriceA and 0, each followed by a newline, then the note closed by an
	// underscore. itemcount counts the lines and is sent as Items.
	ResultSetWrapper rs=db.query("SELECT "+DefaultReport.buildProductPItemsQuery("",hardparams)+"  order by   `ProductID` ASC");
    while(rs.next()){
    	itemcount++;
    	itemsdata.append("\n");
    	itemsdata.append("1").append("\n");
 		itemsdata.append(rs.getString("StockID")).append("\n");
		itemsdata.append(rs.getString("Qty")).append("\n");
		itemsdata.append(rs.getString("UnitPrice")).append("\n");
		itemsdata.append(rs.getString("Taxable")).append("\n");
     	itemsdata.append(rs.getString("UnitPriceA")).append("\n");
     	itemsdata.append("0").append("\n");
     	itemsdata.append(rs.getString("Note")).append("_");
    }
    rs.refreshRows();
    
    
    rs=db.query("SELECT "+DefaultReport.buildServicePItemsQuery("",hardparams)+"  order by   `ServiceID` ASC");
    while(rs.next()){
    	itemcount++;
    	itemsdata.append("\n");
    	itemsdata.append("0").append("\n");
 		itemsdata.append(rs.getString("ServiceID")).append("\n");
		itemsdata.append(rs.getString("Qty")).append("\n");
		itemsdata.append(rs.getString("UnitPrice")).append("\n");
		itemsdata.append(rs.getString("Taxable")).append("\n");
     	itemsdata.append(rs.getString("UnitPriceA")).append("\n");
     	itemsdata.append("0").append("\n");
     	itemsdata.append(rs.getString("Note")).append("_");
    }
    rs.refreshRows();
    
    
	
	final TreeMap<String,String[]>params=new TreeMap<>();
	params.put("CurrencyName",new String[]{settings.getCurrencyName()});
	// customertype is 1 when the quotation has a customer id above zero and 0 otherwise.
	params.put("customertype",new String[]{(quotation.getInt("CustomerID")>0?"1":"0")});
	params.put("CustomerID",new String[]{quotation.getString("CustomerID")});
	params.put("CustomerIDA",new String[]{quotation.getString("CustomerIDA")});
	
		final int VatInclusive=quotation.getInt("VatInclusive");
		final String VatRate="0";
		final double Total= quotation.getRoundedDouble("Total");  
		final double Vat= quotation.getRoundedDouble("Vat");
		final double Discount= quotation.getRoundedDouble("Discount");
		// Total is sent with the discount added back, and with VAT added too when VatInclusive is
		// 1; ToPay and Paid are Total plus Vat. Example: Total 900, Vat 50, Discount 100 and
		// VatInclusive 1 give Total 1050 and ToPay and Paid 950.
		double gTotal=Total+Discount;
		
		if(VatInclusive==1){
			gTotal=Total+Vat+Discount;
		}
		final double toPay=Total+Vat;
	
	params.put("Total",new String[]{gTotal+""});
	params.put("VatInclusive",new String[]{VatInclusive+""});
	params.put("VatRate",new String[]{VatRate});
	params.put("Vat",new String[]{Vat+""});
	params.put("Discount",new String[]{Discount+""});
	params.put("Supplied",new String[]{"1"});
	params.put("ToPay",new String[]{toPay+""});
	params.put("Paid",new String[]{toPay+""});
	
	params.put("Notes",new String[]{quotation.getString("Notes")});
	
	final int Poption=1;
	final int BankPType;
	
	// Gateway 2 is booked as bank payment type 2 and every other gateway as type 5. The gateway
	// name from the switch below becomes the depositor, and the gateway transaction id the
	// reference number, or Online when it is empty.
	if(t_payorders.getInt("gw_no")==2){
		BankPType=2;
	}else{
		BankPType=5;
	}
	
	String gatway="Online";
	switch(t_payorders.getInt("gw_no")){
	case 1:gatway="PayONDelivery";break;
	case 2:gatway="Bank Transfer";break;
	case 3:gatway="PAYSTACK";break;
	case 4:gatway="RAVE-FLUTERWAVE";break;
	}
	
	final String BankAccID="1";
	final String BankDate=AppHelper.nowDateString();
	final String BankBranch="Online";
	final String BankDepositor=gatway;
	String RefNo=t_payorders.getString("gw_txid");
	if(RefNo.isEmpty()){
		RefNo="Online";
	}
	quotation.refreshRows();
	
	

	params.put("Poption",new String[]{Poption+""});
	params.put("BankAccID",new String[]{BankAccID});
	params.put("BankDate",new String[]{BankDate});
	params.put("BankPType",new String[]{BankPType+""});
	params.put("BankBranch",new String[]{BankBranch});
	params.put("BankDepositor",new String[]{BankDepositor});
	params.put("RefNo",new String[]{RefNo});
	params.put("Items",new String[]{itemcount+""});
	params.put("ItemsData",new String[]{itemsdata.toString()});
	params.put("rpMode",new String[]{"4"});
	
	final CapturingResponse res=new CapturingResponse(response);
	
	// The write servlet runs in rpMode 4 into a CapturingResponse whose body is parsed as JSON
	// below; the shared settings buffers are cleared afterwards so messages it left there are not
	// carried onto the store page.
	dispatchToClass(new ParameterRequestWrapper(request,params),res,db,settings,"/Sales_InvoiceWrite.jsp",SalesInvoiceWriteServlet.class);
	
	settings.clearFooterBuffer();
	settings.clearHeaderBuffer();
	settings.clearOutputBuffer();
	
	// A JSON body with a TransactionID above zero means the invoice was written; that id is stored
	// on the payment row found by SN.
	final JSONObject json=new JSONObject(res.getContent());
	if(json!=null && json.has("TransactionID") && json.getInt("TransactionID")>0){
		  final int invoice=json.getInt("TransactionID");
		  db.executeUpdate("update `online_payments` set  `InvoiceID`="+invoice+" where `SN`='"+t_payorders.getString("SN")+"'");

	  }else{
		  throw new Exception("Could not create order :"+json.getString("error"));	
	  }
}
// Places an order from the cart. Checkout fields are spam-checked, and a guest who asked for an
// account gets one created and logged in. Items are priced from the database, a voucher discount
// and a shipping line may be applied, and SalesInvoiceWriteServlet2 records the order as a
// quotation. The cart is then cleared, an online_payments row inserted, and the chosen payment
// option decides the next step. Any exception puts its message in the footer buffer and shows
// checkout.jsp again.
private void placeOrder(final HttpServletRequest request,final HttpServletResponse response,final DbConnector db,final SessionSettings settings) {
	try{
		
		final String FirstName=AppHelper.getTrimmedParam(request, "FirstName");
		final String LastName=AppHelper.getTrimmedParam(request, "LastName");
		final String Address=AppHelper.getTrimmedParam(request, "Address");
		final String State_Region=AppHelper.getTrimmedParam(request, "State_Region");
		final String Country=AppHelper.getTrimmedParam(request, "Country");
		final String MobileNumber=AppHelper.getTrimmedParam(request, "MobileNumber");
		final String Email=AppHelper.getTrimmedParam(request, "Email");
		final String CompanyName=AppHelper.getTrimmedParam(request, "CompanyName");
		
		if(BadWordFilter.containsBannedWord(FirstName+" "+LastName+" "+Address+" "+State_Region+" "+Country+" "+MobileNumber+" "+CompanyName)){
			SpamFilter.recordSpam(request,"Spammy Words in form");
			throw new Exception("Looks like the info provided contains spammy words");
		}
		
		  int customerID=settings.getIntSetting("s_customer_id");
 
		  // Account creation runs only for a guest (customer id 0) who sent createaccount=1;
		  // CustomerCreateServlet is asked for JSON through frompopJS and rpMode 4. A
		  // TransactionID above zero is logged in here with the same three keys doLogin sets, and
		  // the order is attached to that customer; otherwise the order goes on without a
		  // logged-in account.
		  if(customerID==0&&AppHelper.getIntParam(request, "createaccount")==1){
			  //create account 
			  final String Password=AppHelper.getTrimmedParam(request, "Password");
			 
			  
			  
			  final TreeMap<String,String[]>params=new TreeMap<>();
			  params.put("CustName",new String[]{FirstName+" "+LastName});
			  params.put("CompanyName",new String[]{CompanyName});
			  params.put("Address",new String[]{Address});
			  params.put("State_Region",new String[]{State_Region});
			  params.put("Country",new String[]{Country});
			  params.put("MobileNumber",new String[]{MobileNumber});
			  params.put("Email",new String[]{Email});
			  params.put("Password",new String[]{Password});
			  params.put("frompopJS",new String[]{"1"});//return json
			  params.put("rpMode",new String[]{"4"});
			  // This CapturingResponse is built without the real response, unlike the other
			  // captures in this class.
			  final CapturingResponse res=new CapturingResponse();
			  dispatchToClass(new ParameterRequestWrapper(request,params),res,db,settings,"/Cust_Create.jsp",CustomerCreateServlet.class);
			  
								
			  settings.clearFooterBuffer();
			  settings.clearHeaderBuffer();
			  settings.clearOutputBuffer();
			
			  final JSONObject json=new JSONObject(res.getContent());
			  
			  if(json!=null && json.has("TransactionID")){
				  customerID=json.getInt("TransactionID");
				  if(customerID>0){
					  
					  final ResultSetWrapper rs=db.query("select * from `customers` where `ID`='"+customerID+"'");
					  rs.next();
					  settings.putStringSetting("s_customer_id", rs.formatValue("ID"));
					  settings.putStringSetting("s_customer_rs", rs.formatValue());
					  settings.putStringSetting("s_customer_info_valid", AppHelper.epochSeconds()+"");
					  rs.refreshRows();
				      
				  }
			  }
		  } 
		  
		  final String Order_Notes=AppHelper.getTrimmedParam(request, "Order_Notes");
		  final String s_cart_items=settings.getSettingText("s_cart_items");
		  final String s_cart_qtys=settings.getSettingText("s_cart_qtys");
		  
		  double subtotal=0;
		  
		  Map<String,String> hardparams=new HashMap<>();
		  hardparams.put("LocationID",settings.getLocationId()+"");
		  hardparams.put("WareHouseEnabled","1");
		  hardparams.put("Status","1");
		  ResultSetWrapper rs=null;
		  int itemcount=0;
		  final StringBuilder itemsdata=new StringBuilder();
		  // Each cart id's first letter picks the query: p reads product stock by PID, any other
		  // letter reads a service by ID, both through the same hardparams map limited to this
		  // store, warehouse enabled and status 1. itemcount is taken from the cart's length.
		  if((s_cart_items!=null)&&!s_cart_items.isEmpty()){
		  final String []items=s_cart_items.split(",");
		  final String []qtys=s_cart_qtys.split(",");
		  int i=0;
		  itemcount=items.length;
		  for(i=0;i<itemcount;++i){
			  if(items[i].substring(0,1).equals("p")){
				hardparams.put("PID", items[i].substring(1));
				rs=db.query(" SELECT "+DefaultReport.productStockQuery(hardparams));
			  }else{
				hardparams.put("ID", items[i].substring(1));
				rs=db.query(" SELECT "+DefaultReport.serviceQuery(hardparams));
			  }
			  if(rs.next()){
				  // Prices come from SellingPriceGlobal in the database, not from the prices sent
				  // with addtocart, so the order total can differ from s_cart_amount. Example: 2
				  // of an item at 750 add 1500 to the subtotal.
				  subtotal=subtotal+(rs.getRoundedDouble("SellingPriceGlobal")*AppHelper.parseIntStripped(qtys[i]));
				  itemsdata.append("\n");
				  itemsdata.append(rs.getString("Type")).append("\n");
				  itemsdata.append(rs.getString("ID")).append("\n");
				  itemsdata.append(qtys[i]).append("\n");
				  itemsdata.append(rs.getString("SellingPriceGlobal")).append("\n");
				  itemsdata.append(rs.getString("Taxable")).append("\n");
				  itemsdata.append(rs.getString("SellingPriceGlobal")).append("\n");
				  itemsdata.append("0").append("\n");
				  itemsdata.append("").append("_");
			  }
			  rs.refreshRows();
		  }
		}
		  
		  //compute discounts
		 double discount=0;
		  final String discountstr=settings.getSettingText("s_cart_discount");//FIXED AMOUNT AND %
		  // The voucher minimum is compared with the item subtotal before shipping is added. Text
		  // ending in % is a percentage of that subtotal, other text a fixed amount: a parsed 10
		  // with % on a subtotal of 5000 gives 500, without % it gives 10.
		  if((!discountstr.isEmpty())&&(subtotal>=settings.getIntSetting("s_cart_discount_mm"))){
			  if(discountstr.endsWith("%")){
				  discount=(AppHelper.parseIntStripped(discountstr)/100.0D)*subtotal;  
			  }else{
				  discount=AppHelper.parseIntStripped(discountstr);	  
			  }
		  } 
		  
		  String shipping_notes="";
		  double shippingcost=0;
		  final int shipping_location=AppHelper.getIntParam(request, "shipping_location");
		  // A shipping_location above zero selects an active shipping_locations_cost row for this
		  // store; when found, its cost is added to the subtotal and sent as an extra ItemsData
		  // line with id 0, qty 1 and the note SHIPPING: <name>.
		  if(shipping_location>0){
			  //load shipping costs
			  rs=db.query("SELECT * FROM `shipping_locations_cost` where `Status`=1 and `LocationID`="+settings.getSettingText("s_configid")+" and `SN`="+shipping_location);
			  if(rs.next()){
				  shippingcost=rs.getRoundedDouble("Cost");
				  shipping_notes=rs.getString("Name");
				  rs.refreshRows();
				  itemcount++;
				  //add to sales items list
	     		  itemsdata.append("\n");
				  itemsdata.append("0").append("\n");
				  itemsdata.append("0").append("\n");
				  itemsdata.append("1").append("\n");
				  itemsdata.append(shippingcost+"").append("\n");
			      itemsdata.append("0").append("\n");
			      itemsdata.append(shippingcost+"").append("\n");
			      itemsdata.append("0").append("\n");
			      itemsdata.append("SHIPPING: "+shipping_notes).append("_");
			  }
			  
		  }
		  
		  subtotal=subtotal+shippingcost;
		  
		  // Example: items 5000, shipping 500 and a 10% voucher (500, taken on the 5000) give a
		  // Total of 5500 sent to the servlet and 5000 to be charged.
		  final double total=subtotal-discount;
		  
		  final TreeMap<String,String[]>params=new TreeMap<>();
		  params.put("CurrencyName",new String[]{settings.getCurrencyName()});
		  params.put("customertype",new String[]{(customerID>0?"1":"0")});
		  params.put("CustomerID",new String[]{customerID+""});
		  params.put("NewCustomerName",new String[]{FirstName+" "+LastName});
		  params.put("NewCustomerAddress",new String[]{Address+" "+State_Region+" "+Country});
		  params.put("NewCustomerMobile",new String[]{MobileNumber});
		  params.put("NewCustomerEmail",new String[]{Email});
		  
	
		  params.put("Total",new String[]{subtotal+""});
		  params.put("VatInclusive",new String[]{"1"});
		  params.put("VatRate",new String[]{"0"});
		  params.put("Vat",new String[]{"0"});
		  params.put("Discount",new String[]{discount+""});
		  
		  params.put("Notes",new String[]{Order_Notes});
		
		  params.put("Items",new String[]{itemcount+""});
		  params.put("ItemsData",new String[]{itemsdata.toString()});
		  params.put("rpMode",new String[]{"4"});				
		  
		  final CapturingResponse res=new CapturingResponse(response);
		  dispatchToClass(new ParameterRequestWrapper(request,params),res,db,settings,"/Sales_PInvoiceWrite.jsp",SalesInvoiceWriteServlet2.class);
			
		  settings.clearFooterBuffer();
		  settings.clearHeaderBuffer();
		  settings.clearOutputBuffer();
		  final JSONObject json=new JSONObject(res.getContent());
		  // On success TransactionID is the new quotation's id; otherwise the JSON error text is
		  // thrown and ends up on checkout.jsp.
		  if(json!=null && json.has("TransactionID") && json.getInt("TransactionID")>0){
			  final int QuotationID=json.getInt("TransactionID");
			  
			  //clear cart items
			  settings.removeSetting("s_cart_items");
			  // The cart lists and totals are cleared once the quotation exists, before any
			  // payment; the voucher keys are kept.
			  settings.removeSetting("s_cart_qtys");
			  settings.removeSetting("s_cart_amount");
			  settings.removeSetting("s_cart_count");
			  final int poption=AppHelper.getIntParam(request, "poption");
			  final String currency=settings.getCurrencyName();
			  // The payment row starts with the charged total, the currency and the chosen option
			  // as gw_no. Its SN, read back with fetchLastInsertId, is the order id used in the
			  // gateway reference SO_<id> and in the callback pay_finished?orderid=<id>, e.g.
			  // SO_57.
			  db.executeUpdate("insert into `online_payments` set `SN`=null, `LocationID`='"+settings.getLocationId()+"'"+", `CustomerID`='"+customerID+"'"+", `QuotationID`='"+QuotationID+"'"+", `Desc`='Site Order No:"+QuotationID+"'"+", `datetime`=NOW()"+", `datetime_`=NOW()"+", `ip`='"+request.getRemoteAddr()+"'"+", `Amount`='"+total+"'"+", `Currency`='"+currency+"'"+", `gw_no`='"+poption+"'"); 
		
		        final int PaymentID=db.fetchLastInsertId();
			  //get key parameters of gateway
			  
			  rs=db.query("SELECT * from `payment_gateways` where `Status`=1 and `Gw_No`="+poption);
			  // The gateway keys come from the active payment_gateways row whose Gw_No equals the
			  // chosen option.
			  rs.next();
			 
						
			  
			  // The callback is built on __sitebase, so it returns to the same store path, config
			  // id included when it was in the original URL.
			  final String basebase=request.getAttribute("__sitebase").toString();
			  String payappno="SO_"+PaymentID;
			  
			  final String callbackurl=basebase+"pay_finished?orderid="+PaymentID;
			  
			  switch(poption){
			  case 3: //paystack 
				  
				  final String json_request="{"+
						  "\"currency\":\""+currency+"\""+
				          ",\"amount\":\""+(total*100)+"\""+
				          ",\"email\":\""+Email+"\""+
				          ",\"callback_url\":\""+callbackurl+"\""+	
				          ",\"reference\":\""+payappno+"\""+
				          "}";
				  
				  // Gateway 3 takes the amount in hundredths, so a total of 1500.0 is sent as
				  // 150000.0. The request posts to the PaystackUrl property plus
				  // /transaction/initialize with the secret key as a bearer token.
				  JSONObject json_response=null; 
				  
				 
				  // Network or parse failures inside this block are printed and leave
				  // json_response null, which becomes a ConnectionException below.
				  try{
					    final CloseableHttpClient httpclient = HttpClients.createDefault();
					    final HttpPost httppost = new HttpPost(settings.appProperties.getProperty("PaystackUrl", "https://api.paystack.co")+"/transaction/initialize");
					    httppost.setHeader("Authorization", "Bearer "+rs.getString("SKey"));
					    httppost.setHeader("Content-Type", "application/json; charset=UTF-8");
					    httppost.setHeader("Accept", "application/json");
					    final StringEntity reqEntity = new StringEntity(new JSONObject(json_request).toString(), ContentType.APPLICATION_JSON);
					    
					    httppost.setEntity(reqEntity);
	
					    final CloseableHttpResponse resp = httpclient.execute(httppost);
						
					    resp.getStatusLine();
					    final String resbody = EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
					   
					    httpclient.close();
						    if(resbody!=null&&!resbody.isEmpty()){
						    	json_response = new JSONObject(resbody); 
						    }
					  }catch(Exception ex){System.out.println(ex.getMessage());}
			  
				if(json_response==null){
				   throw new ConnectionException("Could not parse json input from gateway");
				}else{
					// A true status redirects the browser with 302 to data.authorization_url; a
					// false status raises the gateway's message, shown on checkout.jsp.
					if(!json_response.getBoolean("status")){
						
						throw new Exception(json_response.getString("message"));
					
					}else{
						//redirect client to payment form
						response.setHeader("Location", json_response.getJSONObject("data").getString("authorization_url"));
					    response.setStatus(HttpServletResponse.SC_FOUND);
					    AppHelper.throwServletFinished();
					}
				}
						
				break;
			  
			  case 4: //FlutterWave
				  
				  // Gateway 4 takes the total unscaled, carries the public key PKey inside the
				  // body, and answers with data.link to redirect to; a reply without it raises the
				  // API message.
				  String amountpaid=total+"";
				  
				  String requestJson=
                                 "{"+
                                  "\"currency\":\""+currency+"\""+
                                 ",\"amount\":\""+amountpaid+"\""+
                                 ",\"customer_email\":\""+Email+"\""+
				                 ",\"redirect_url\":\""+callbackurl+"\""+	
                                 ",\"txref\":\""+payappno+"\""+
                                 ",\"PBFPubKey\":\""+rs.getString("PKey")+"\""+
                                 ",\"payment_plan\":\"\""+
                                 "}";
				  
				 JSONObject rsponsej=new JSONObject(AppHelper.httpPostJson(settings.appProperties.getProperty("RavepayUrl", "https://api.ravepay.co")+"/flwv3-pug/getpaidx/api/v2/hosted/pay", "application/json; charset=UTF-8", "", new JSONObject(requestJson).toString(), null , false, false));
				    
					if(rsponsej==null){
						   throw new ConnectionException("Could not parse json input from gateway");
					}else if(rsponsej.has("data") && rsponsej.getJSONObject("data").has("link")){
						//redirect client to payment form
						response.setHeader("Location", rsponsej.getJSONObject("data").getString("link"));
				        response.setStatus(HttpServletResponse.SC_FOUND);
						AppHelper.throwServletFinished();
					}else{
						throw new Exception("API returned error: "+rsponsej.getString("message"));
					}
					 
				  break;   
			  // Option 5 does nothing further here.
			  case 5:
				  break;
			  // Other options, such as 1 and 2 (named pay on delivery and bank transfer in
			  // createInvoiceFromQuotation), go straight to the result page with the order id set
			  // as a request attribute.
			  default:
				  request.setAttribute("orderid", PaymentID);
				  handlePaymentResult(request,response,db,settings);
				  break;
			  }
			  
		  }else{
			  throw new Exception("Could not create order :"+json.getString("error"));	
		  }
		  
		  
		}catch(Exception ex){
			
			settings.setFooterBuffer(ex.getMessage());
			AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/checkout.jsp");
			return;
		}

}

// Shows the outcome of a payment order on thankyou.jsp. A row already at Status 2 is reported as
// paid without asking the gateway again, so a repeated callback does not create a second invoice.
// Otherwise gateway 3 or 4 is asked to verify the reference, and other gateways are judged by the
// stored status. A verified, matching payment sets Status 2 and then createInvoiceFromQuotation
// turns the quotation into an invoice.
private void handlePaymentResult(final HttpServletRequest request,final HttpServletResponse response,final DbConnector db,final SessionSettings settings) {
		StringBuilder pagecontent=new StringBuilder();
		// placeOrder sets orderid as a request attribute before calling here; Math.abs turns a
		// negative id positive. An id of 0 skips the lookup, leaving empty content and QuotationID
		// 0.
		final int orderid=Math.abs(AppHelper.getIntAttr(request, "orderid"));
		int QuotationID=0;
		if(orderid>0){
			
			boolean infoupdated=false;
			String Responsecode="0";
			
			// Each database update below is mirrored with rs.updateString or rs.updateInt on this
			// cached row, which later fills the summary table with the new values.
			CachingResultSet rs=db.queryCaching("select * from `online_payments` where `SN`='"+orderid+"'");
		    String payref="";
		    rs.next();
		    QuotationID=rs.getInt("QuotationID");
            final int gwNo=rs.getInt("gw_no");
            if(rs.getInt("Status")==2){
            	infoupdated=true;
            	Responsecode="00";
			   AppHelper.appendString(pagecontent,"<b>Payment was successful! </b><br/>");
			}else{
           
            // For unpaid rows the gateway record is read by gw_no without the Status filter
            // placeOrder used.
            final ResultSetWrapper rs2=db.query("select * from `payment_gateways` where `Gw_No`='"+gwNo+"'");
			rs2.next();
			// Errors raised inside this try, including gateway calls and invoice creation, are
			// appended in bold to the page content, so the summary and thank-you page still show.
			try{
			switch(gwNo){
			
			case 3: //PAYSTACK
				// The reference comes from the reference parameter, falling back to SO_<orderid>,
				// the form placeOrder sent to the gateway.
				payref=AppHelper.getParamOrEmpty(request, "reference");
				if(AppHelper.isBlank(payref)){
					payref="SO_"+orderid;
				}
						
				if(AppHelper.isNotBlank(payref)){
					JSONObject resp1=null;
					final CloseableHttpClient httpclient = HttpClients.createDefault();
			        // Verification is a GET to the PaystackUrl property plus
			        // /transaction/verify/<reference> with the secret key.
			        final HttpGet httpget = new HttpGet(settings.appProperties.getProperty("PaystackUrl", "https://api.paystack.co")+"/transaction/verify/"+payref);
			        httpget.setHeader("Authorization", "Bearer "+rs2.getString("SKey"));
			        httpget.setHeader("Content-Type", "application/json; charset=UTF-8");
			        httpget.setHeader("Accept", "application/json");
				
				   final CloseableHttpResponse resp = httpclient.execute(httpget);
				   
				   resp.getStatusLine();
				   final String resbody = EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
				   
				   httpclient.close();		  
						
				   if(resbody!=null&&!resbody.isEmpty()){
					   resp1 = new JSONObject(resbody); 
				   }
				   if(resp1==null){
					  throw new IOException("Could not parse json input from gateway");
				   }else{
					if(resp1.getBoolean("status")){
					// The reference must name this order: SO_57 splits into SO and 57, and 57 must
					// equal orderid; a reference without an underscore is compared whole. A
					// mismatch raises an error instead of updating the row.
					final String[]splits=AppHelper.splitBy("_", payref);
					final int pID;
					if(AppHelper.arrayLength(splits)>1){
						pID=AppHelper.parseIntStripped(splits[1]);	
					}else{
						pID=AppHelper.parseIntStripped(splits[0]);	
					}
					if(pID!=orderid){
						throw new ConnectionException("Order reference number is conflicting");
					}else{
						// Gateway 3 reports hundredths, so data.amount 150000 becomes 1500 by
						// integer division, compared with the stored Amount read as an int.
						final int amountpaid=resp1.getJSONObject("data").getInt("amount")/100;
						// The gateway's reference, status and response text are stored before
						// success is judged, so they are kept even for unpaid outcomes.
						db.executeUpdate("update `online_payments` set `gw_txid`='"+AppHelper.escapeSqlString(resp1.getJSONObject("data").getString("reference"))+"'"+",`gw_status`='"+AppHelper.escapeSqlString(resp1.getJSONObject("data").getString("status"))+"'"+",`gw_message`='"+AppHelper.escapeSqlString(resp1.getJSONObject("data").getString("gateway_response"))+"'"+" where `SN`='"+orderid+"'");
						rs.updateString("gw_txid",resp1.getJSONObject("data").getString("reference"));
						rs.updateString("gw_status",resp1.getJSONObject("data").getString("status"));
						rs.updateString("gw_message",resp1.getJSONObject("data").getString("gateway_response"));
						
						
						// A status of success alone is not enough: the amount and the currency
						// (ignoring case) must both match the order, otherwise the order stays
						// unpaid and a notice is shown.
						if(AppHelper.equalsIgnoreCaseSafe("success",resp1.getJSONObject("data").getString("status"))){
							//transaction was succesfull
							if((rs.getInt("Amount")!=amountpaid)||!(AppHelper.equalsIgnoreCaseSafe(rs.getString("Currency"),resp1.getJSONObject("data").getString("currency")))){
								AppHelper.appendString(pagecontent,"<b>Amount Paid is different!</b><br/><br/>"+resp1.getJSONObject("data").getString("gateway_response"));
							}else{
								infoupdated=true;
								db.executeUpdate("update `online_payments` set  `Status`=2 where `SN`='"+orderid+"'");
								rs.updateInt("Status",2);
								Responsecode="00";
								AppHelper.appendString(pagecontent,"<b>Payment was successful! </b>");
								 
								// The invoice is created after Status 2 is saved, so a failure in
								// createInvoiceFromQuotation leaves the order marked paid and its
								// message shown by the catch below.
								createInvoiceFromQuotation(request, response, db, settings, rs);
						    }
						    
						}else{
							AppHelper.appendString(pagecontent,"<b>Payment not yet complete!</b><br/><br/>"+resp1.getJSONObject("data").getString("gateway_response"));
						}
						}
					}else{
						AppHelper.appendString(pagecontent,resp1.getString("message"));	
					}
				  }
				}else{
					AppHelper.appendString(pagecontent,"<b>Reference Number not given!</b><br/>");	
				}
				break; 
			
			case 4://flutterwave
				
				// Gateway 4's reference is taken from txref, then reference, then SO_<orderid>.
				payref=AppHelper.getParamOrEmpty(request, "txref");
				if(AppHelper.isBlank(payref)){
					payref=AppHelper.getParamOrEmpty(request, "reference");
				}
				if(AppHelper.isBlank(payref)){
					payref="SO_"+orderid;
				}
				
				if(AppHelper.isNotBlank(payref)){
					JSONObject resp1=null;
				  final String requestJson="{"+
                                 "\"SECKEY\":\""+rs2.getString("SKey")+"\""+
				                 ",\"txref\":\""+payref+"\""+	
                                 "}";
				  // Verification posts the secret key and reference as JSON to the RavepayUrl
				  // property plus /flwv3-pug/getpaidx/api/v2/verify; a top-level status of error
				  // shows the gateway's message instead.
				  resp1 = new JSONObject(AppHelper.httpPostJson(settings.appProperties.getProperty("RavepayUrl", "https://api.ravepay.co")+"/flwv3-pug/getpaidx/api/v2/verify", "application/json; charset=UTF-8", null, new JSONObject(requestJson).toString(), null , false , true));  		  
						
				   if(resp1==null){
					  throw new IOException("Could not parse json input from gateway");
				   }else{
					if(!resp1.getString("status").equalsIgnoreCase("error")){
					final String[]splits=AppHelper.splitBy("_", payref);
					final int pID;
					if(AppHelper.arrayLength(splits)>1){
						pID=AppHelper.parseIntStripped(splits[1]);	
					}else{
						pID=AppHelper.parseIntStripped(splits[0]);	
					}
					if(pID!=orderid){
						throw new ConnectionException("Order reference number is conflicting");
					}else{
						// Gateway 4 reports the amount unscaled, so it is compared with Amount as
						// is; flwref is stored as the transaction id and chargecode-chargemessage
						// as the message.
						final int amountpaid=resp1.getJSONObject("data").getInt("amount");
						db.executeUpdate("update `online_payments` set `gw_txid`='"+AppHelper.escapeSqlString(resp1.getJSONObject("data").getString("flwref"))+"'"+",`gw_status`='"+AppHelper.escapeSqlString(resp1.getJSONObject("data").getString("status"))+"'"+",`gw_message`='"+AppHelper.escapeSqlString(resp1.getJSONObject("data").getString("chargecode")+"-"+resp1.getJSONObject("data").getString("chargemessage"))+"'"+" where `SN`='"+orderid+"'");
						rs.updateString("gw_txid",resp1.getJSONObject("data").getString("flwref"));
						rs.updateString("gw_status",resp1.getJSONObject("data").getString("status"));
						rs.updateString("gw_message",resp1.getJSONObject("data").getString("chargecode")+"-"+resp1.getJSONObject("data").getString("chargemessage"));
						
						// Success needs data.status successful and a chargecode of 00 or 0,
						// followed by the same amount and currency match as gateway 3.
						if(AppHelper.equalsIgnoreCaseSafe("successful",resp1.getJSONObject("data").getString("status")) && ("00".equals(resp1.getJSONObject("data").getString("chargecode"))||"0".equals(resp1.getJSONObject("data").getString("chargecode")))){
							//transaction was succesfull
							if((rs.getInt("Amount")!=amountpaid)||!(AppHelper.equalsIgnoreCaseSafe(rs.getString("Currency"),resp1.getJSONObject("data").getString("currency")))){
								AppHelper.appendString(pagecontent,"<b>Amount Paid is different!</b><br/><br/>"+resp1.getJSONObject("data").getString("chargecode")+"-"+resp1.getJSONObject("data").getString("chargemessage"));
							}else{
								infoupdated=true;
								db.executeUpdate("update `online_payments` set  `Status`=2 where `SN`='"+orderid+"'");
								rs.updateInt("Status",2);
								Responsecode="00";
								AppHelper.appendString(pagecontent,"<b>Payment was successful! </b>");
								
								createInvoiceFromQuotation(request, response, db, settings, rs);
						    }
						    
						}else{
							AppHelper.appendString(pagecontent,"<b>Payment not yet complete!</b><br/><br/>"+resp1.getJSONObject("data").getString("chargecode")+"-"+resp1.getJSONObject("data").getString("chargemessage"));
						}
						}
					}else{
						AppHelper.appendString(pagecontent,resp1.getString("message"));	
					}
				  }
				}else{
					AppHelper.appendString(pagecontent,"<b>Reference Number not given!</b><br/>");	
				}
				break; 
				
				
			default:
				//print order status
				switch(rs.getInt("Status")){
					   	// For other gateways the stored Status decides: 0 shows the gateway's
					   	// Instruction text, or its Desc when Instruction is empty; 1 is treated as
					   	// paid, moved to 2 and invoiced; any other value is reported as not yet
					   	// complete.
					   	case 0: AppHelper.appendString(pagecontent,""+(rs2.getString("Instruction").isEmpty()?rs2.getString("Desc"):rs2.getString("Instruction")));break;
					   	case 1: infoupdated=true;
						        Responsecode="00";
						        AppHelper.appendString(pagecontent,"<b>Payment was successful! </b><br/>");
						        db.executeUpdate("update `online_payments` set  `Status`=2 where `SN`='"+orderid+"'");
						        rs.updateInt("Status",2);
						        
						        createInvoiceFromQuotation(request, response, db, settings, rs);
						        break;
						default:AppHelper.appendString(pagecontent,"<b>Payment not yet complete!</b><br/>");
							break;
					}
			break;
				
			}
		}catch(Exception ex){AppHelper.appendString(pagecontent,"<b>"+ex.getMessage()+"</b><br/>");}
		rs2.refreshRows();
		}
		
		
		
		//print payment info
		
		
		     AppHelper.appendString(pagecontent,"<hr/><table class='table'><tr><td>Payment Order No:</td><td>"+orderid+"</td></tr>"+
				                          "<tr><td>Payment Status:</td><td>"+rs.getString("gw_status")+"</td></tr>"+
				                          "<tr><td>Payment Ref Number:</td><td>"+rs.getString("gw_txid")+"</td></tr>"+
				                          "<tr><td>Amount:</td><td>"+rs.getString("Currency")+rs.getString("Amount")+"</td></tr>"+
				                          "<tr><td>Description:</td><td>"+rs.getString("Desc")+"</td></tr>"+
				                          "</table>");
		    
		    
		    rs.refreshRows();
		}
		
		// QuotationID stays 0 when no order id was given; thankyou.jsp receives it along with the
		// built-up HTML as pagecontent.
		request.setAttribute("QuotationID",QuotationID);
		request.setAttribute("pagecontent", pagecontent);
		AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/thankyou.jsp");
	
		
}
// Logs a customer in: the email field is matched against both Email and MobileNumber, and the
// password as double sha1 in SQL. Success stores the customer id, the record as given by
// formatValue() and the login time that checkCustomerSession later refreshes, then shows checkout
// when the cart has items and the cart otherwise. Failures return to login.jsp with the message in
// the footer buffer.
private void doLogin(final HttpServletRequest request,final HttpServletResponse response,final DbConnector db,final SessionSettings settings) {
		try{
			final String email=AppHelper.getTrimmedParam(request, "email");
			final String password=AppHelper.getTrimmedParam(request, "password");
			if(email.isEmpty()){
				throw new Exception("Email  not given");	
			}
			if(password.isEmpty()){
				throw new Exception("password  not given");	
			}
			final ResultSetWrapper rs=db.query("select * from `customers` where (`Email`='"+AppHelper.escapeSqlString(email)+"' OR `MobileNumber`='"+AppHelper.escapeSqlString(email)+"') and `Password`=sha1(sha1('"+AppHelper.escapeSqlString(password)+"'))");
			if(rs.next()){
				
				
				settings.putStringSetting("s_customer_id", rs.formatValue("ID"));
				settings.putStringSetting("s_customer_rs", rs.formatValue());
				rs.refreshRows();
				settings.putStringSetting("s_customer_info_valid", AppHelper.epochSeconds()+"");
				if(AppHelper.isNotBlank(settings.getSettingText("s_cart_items"))){
					AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/checkout.jsp");
				}else{
					AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/cart.jsp");
				}
			
			}else{
				throw new Exception("Either email or password is invalid");	
			}
		}catch(Exception ex){
			settings.setFooterBuffer(ex.getMessage());
			AppHelper.forwardPage(request, response, "WEB-INF/store/t"+settings.getSettingText("s_Template")+"/login.jsp");
		}
}

// Sends an HTML mail through AppHelper.sendMail, or in AppHelper.mailTestMode prints the
// recipient, subject and body to standard output instead.
private void sendMail(final DbConnector db,final SessionSettings settings,final String emailAddress,final String emailSubject,final String emailMessage){
	if(AppHelper.mailTestMode){
	System.out.println("Mail TO:"+emailAddress);
	System.out.println("Subject:"+emailSubject);
	System.out.println(emailMessage);
	}else{
	AppHelper.sendMail(db, settings, 0, emailAddress, emailSubject, emailMessage, null, false, false, null);
	}	
}

}
