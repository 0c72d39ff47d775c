/*
 * Static helpers that the app's servlet pages share, covering session and licence checks, settings
 * loading, notifications, paging, custom-field forms, stock and geolocation writes, formatting and
 * response output. SessionSettings is the shared state throughout: its appProperties, caches and
 * message buffers (script, header, footer, output) carry values from the loaders and checks to the
 * writers. loadClientProperties fills appProperties from the central client registry, including
 * DBName, which loadSettings then copies into the DbConnector, so the registry step has to come
 * first. Pages build their HTML, XML, JSON or CSV into a StringBuilder. writeOutput and
 * writeFormatted then set headers by output type and either print that buffer or wrap it in a full
 * page through writePage. Many short members at the end only forward to inherited helpers under
 * other names.
 */
package app.web2;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.error.StateException;
import app.session.SessionSettings;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import app.database.admin.CleanupException;
import app.error.CommandException;
import app.error.ExtendedProperties;
import app.error.KeyProvider;
import app.scheduler.SchedulerListener;
import jakarta.servlet.ServletContext;
import java.math.BigDecimal;
import java.sql.SQLException;
import lombok.SneakyThrows;
import jakarta.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;
import app.error.DoubleCounter;
import lombok.Lombok;
import app.error.IntCounter;
import app.error.RowValues;


/**
 * Every member is static and takes its state as arguments. The unqualified helpers called here,
 * such as translate, getParam, isNotBlank and appendString, are not declared in this class and
 * there are no static imports, so they come from FieldTypes or its ancestors.
 */
public class AppHelper extends FieldTypes
{


	/**
	 * Copies the database coordinates and the debug and cache flags from appProperties into the
	 * connector and the session, then settles the interface language when multiLanguage is on. A
	 * non-blank __lang parameter that differs from the current language wins. Otherwise the
	 * browser locale is used, but only while no language is set yet. Only a change reloads the
	 * secondary translation cache.
	 */
	public static void loadSettings(HttpServletRequest request, DbConnector db, SessionSettings set) 
	{
		// Records whether this request changed the language, so the translation table is queried
		// only when it did.
		boolean langModified = false;
		// appProperties must already hold DBHost, DBPort and DBName. DBName is the value
		// loadClientProperties writes for the resolved client.
		db.host=set.appProperties.getProperty("DBHost");
		db.port=set.appProperties.getProperty("DBPort");
		db.database=set.appProperties.getProperty("DBName");
		set.appDebugMode=set.appProperties.getBoolean("debugmode");
		set.cacheDynamic=set.appProperties.getBoolean("cachedynamic");
		// clientDbName is read from the same DBName property as db.database, so the session's
		// client database name and the connector's database always match.
		set.clientDbName=set.appProperties.getProperty("DBName");
		// adminDbName qualifies admin-side tables elsewhere in this class, such as modules,
		// modules_usage and lang.
		set.adminDbName=set.appProperties.getProperty("DBAdmin");
		
		if (multiLanguage) {
			
			// __lang is read on every request, so one request can switch the language for the rest
			// of the session. With set.language "en" and __lang=fr, language becomes fr and the
			// change is flagged.
			String lang=AppHelper.getParam(request, "__lang");
			if (AppHelper.isNotBlank(lang) && !lang.equals(set.language)) {
				set.language = lang;
				langModified=true;
			}
			// Reached only when there is still no language. Locale.getLanguage gives the
			// two-letter code, such as en for an en-US browser.
			if (set.language==null){
				set.language = request.getLocale().getLanguage();
				langModified=true;
			}
			// Rebuilding only on a change keeps the full lang table query off ordinary requests.
			if(langModified)	{
				loadSecondaryLanguage(db, set);
			}
			// The primary cache follows locale, not language, and is filled at most once: a
			// non-null translationCacheByHash means it is already loaded, so a later __lang switch
			// does not touch it.
			if(set.locale != null && set.translationCacheByHash==null) {
				loadPrimaryLanguage(db, set);
			}
		
		}
	}

	/**
	 * Lets a request turn debug mode on or off. A present debugmode parameter is decided by
	 * isTrueString and written back into appProperties, so later reads of the property see the new
	 * value.
	 */
	public static void applyDebugMode(HttpServletRequest request, DbConnector db, SessionSettings set) 
	{	
		// The parameter is read twice, once to test presence and once for its value. An absent
		// parameter leaves both the session flag and the property as they were.
		if (isNotNullString(getRequestParam(request, "debugmode"))) {
			set.appDebugMode = isTrueString(getRequestParam(request, "debugmode"));
			set.appProperties.setProperty("debugmode", set.appDebugMode+"");
		}

		// loadApplicationInfo runs after the flag is settled and before the suffix is added, so
		// the debug marker goes onto whatever queryVersion that call leaves.
		set.loadApplicationInfo();
		if (set.appDebugMode==true) {
			// writePage hands queryVersion to the browser as pU.staticurlsuffixe, so with debug on
			// every static URL suffix also carries debugmode=1.
			set.queryVersion+="&debugmode=1";
		}

	}
	
	
	/**
	 * Per-client override of the revert window. Only client id 933 gets maxRevertDays set to 60;
	 * any other client keeps the value the session already holds.
	 */
	public static void applyCustomTimeout(DbConnector db, SessionSettings set) 
	{	
		switch(set.getClientId()) {
			case 933 : set.maxRevertDays = 60;
				break;
			
		}
	}
	
	
	/**
	 * Loads the signed-in user's staff record and the preference rows chosen by customer type.
	 * Both preference queries filter on getLocationId, so the session location must be known
	 * first. Every exception, including the ConnectionException for a disabled account, leaves
	 * through sneakyRethrow as unchecked.
	 */
	public static void loadUserAccount(DbConnector db, SessionSettings set, int userID) 
	{
		try {
		// The client override is applied before any account data is read.
		applyCustomTimeout(db, set);
		
		ResultSetWrapper rsTemp;
		// The raw map carries only the UID filter. SqlBuilder.build turns it into the text placed
		// after SELECT.
		Map updateMap = new HashMap();
		updateMap.put("UID",userID+"");
		rsTemp = db.query("SELECT "+SqlBuilder.build(updateMap)); 
		// first() positions on the matched row. Enabled 0 stops the login with a translated
		// message before any profile data reaches the session.
		rsTemp.first();
		if (rsTemp.getInt("Enabled")==0) {
			throw new ConnectionException(translate(set, "Your account has been disabled"));
		}
		
		// The staff loader reads from the same cursor that passed the Enabled check.
		set.loadStaffProfile(rsTemp);
		
		
		// Prefers the location's own companypref row and falls back to the default row with
		// ConfigID 1. For location 5 with rows 1 and 5, descending order and limit 1 return row 5.
		// If only row 1 exists, row 1 is returned.
		rsTemp =db.query(" select * from  `companypref` where `ConfigID`="+set.getLocationId()+" OR `ConfigID`=1 order by `ConfigID` desc limit 1"); 
		rsTemp.first();
		// customerType 2 loads student settings and every other type loads system settings. The
		// two conditions are opposites, so exactly one of the two loaders runs.
		if(set.customerType!=2) {
			set.loadSystemSettings(rsTemp);
		}
		
		if(set.customerType==2) {
			set.loadStudentSettings(rsTemp);
		}
		
		if(set.customerType==2) {
			// companypref2 uses the same location-over-default rule on _ConfigID and is read only
			// for customerType 2. loadSchoolSettings also gets the connection.
			String uQuery = "SELECT * FROM `companypref2` where `_ConfigID`="+set.getLocationId()+" OR `_ConfigID`=1 order by `_ConfigID` desc limit 1";
			rsTemp = db.query(uQuery);
			rsTemp.first();
			set.loadSchoolSettings(rsTemp, db);
		
		}
		} catch (Throwable thrown) {
			// checked exceptions leave this method unchecked
			throw sneakyRethrow(thrown);
		}
		
	}
	
	/**
	 * Narrows the session's module access and then loads the reference lists pages rely on: user
	 * preferences, company profile, currencies, staff, departments, office locations, the enabled
	 * warehouse count and levels. Each query result goes straight to one SessionSettings loader,
	 * and rsTemp is reused for the next query.
	 */
	public static void loadCompanyData(DbConnector db, SessionSettings set) 
	{
		
		// AllowedModules, which loadAllowedModules builds for keyed licences, limits which module
		// ids this session may reach.
		if (isNotBlank(set.appProperties.getProperty("AllowedModules"))) {
			set.removeAccessIds(set.appProperties.getProperty("AllowedModules"));
		}
		
		// UnwantedModuleGrps is a comma list of module group ids taken from the settings. Every
		// module in those groups is excluded from access.
		if (isNotBlank(set.getSettingString("UnwantedModuleGrps"))) {
			// The id list starts with 0 so it is never empty. Groups yielding modules 12 and 15
			// give "0,12,15", and groups with no modules give just "0".
			StringBuilder sb = new StringBuilder(0+"");
			// The group list is placed in the IN clause as stored. The modules table lives in the
			// admin database, hence the adminDbName qualifier.
			ResultSetWrapper rsTemp = db.query("select `ID` from `" + set.adminDbName + "`.`modules` where `GID` in ("+set.getSettingString("UnwantedModuleGrps")+")");
			while (rsTemp.next()) {
				sb.append(",").append(rsTemp.getString("ID"));
			}
			rsTemp.refreshRows();
			set.excludeAccessIds(sb.toString());
		}
		
		// The user's own preference row in users_cust, keyed by the session user id.
		ResultSetWrapper rsTemp = db.query("SELECT * FROM `users_cust` where `ID`='" + set.getUserId() + "'"); 
		rsTemp.first();
		set.loadUserPreferences(rsTemp);
		
		
		
		// companyinfo is treated as a single-row table; limit 1 takes whichever row comes first.
		rsTemp = db.query(" select * from  `companyinfo` limit 1"); 
		rsTemp.first();
		set.loadClientProfile(rsTemp);
		
		// All currencies, in ascending ID order, go to loadCurrencies.
		rsTemp = db.query("SELECT * FROM `currency` order by `ID` asc "); 
		set.loadCurrencies(rsTemp);
		
		// Joins users to staff so that each login id comes with the staff member's title, names
		// and location, ordered by UID.
		rsTemp = db.query("select `users`.`UID`,`users`.`StaffID`, `staff`.`Title`,`staff`.`FirstName`,`staff`.`LastName`,`staff`.`LocationID`  "
				+ " FROM `users`,`staff` where `users`.`StaffID`=`staff`.`ID` order by `users`.`UID` asc"); 
		set.loadStaffList(rsTemp);
		
		rsTemp = db.query("SELECT `ID`, `Name` FROM `depts` "); 
		set.loadDepartmentNames(rsTemp);
		
		
		// Only locations with an ID above 0 are loaded, along with their Status.
		rsTemp = db.query("SELECT `ID`, `Name`,`Status` FROM `off_locations` where `ID`>0"); 
		set.loadOfficeLocations(rsTemp);
		
		// COUNT always returns exactly one row, so next() always finds it, and Tw is 0 when no
		// warehouse is enabled.
		rsTemp = db.query("SELECT count(`ID`) as `Tw` FROM `warehouses` where `Enabled`=1 ");
		rsTemp.next();
		set.warehouseCount=rsTemp.getInt("Tw");
		
		// Description is aliased to Name, so loadLevelNames reads the same ID and Name pair as the
		// department loader.
		rsTemp = db.query("SELECT `ID`, `Description` as `Name` FROM `level` where `ID`>0"); 
		set.loadLevelNames(rsTemp);
	}
	
	

	/**
	 * Shortest form. It uses the session location, no recipient filter, no details link, empty
	 * invoice details, and adds the sender prefix.
	 */
	public static void sendNotification(SessionSettings set, DbConnector db, int eventID, String msg) 
	{
		sendNotification(set, db, eventID, set.getLocationId(), null, msg, "","",true);
	}

	/**
	 * Adds a details link; every other default is the same as in the shortest form.
	 */
	public static void sendNotification(SessionSettings set, DbConnector db, int eventID, String msg, String detailsLink) 
	{
		sendNotification(set, db, eventID, set.getLocationId(),null, msg, detailsLink,"",true);
	}

	public static void sendNotification(SessionSettings set, DbConnector db, int eventID, String msg, String detailsLink, String invoiceDetails) 
	{

		sendNotification(set, db, eventID, set.getLocationId(), null, msg, detailsLink, "", true);
	}

	/**
	 * The full form packs every argument into a SendJob and hands it to enqueueJob. The job
	 * carries a connection of its own from dbConnection(set) rather than the caller's db.
	 * recipientData, when not null, is a comma list of user ids that the dispatcher places inside
	 * an IN clause.
	 */
	public static void sendNotification(SessionSettings set, DbConnector db, int eventID, int locID, String recipientData, String msg, String detailsLink, String invoiceDetails, boolean adjustMsg) 
	{
		DbConnector dbSlave = dbConnection(set);
		SendJob job = new SendJob(set, dbSlave, eventID, locID, recipientData, msg, detailsLink, invoiceDetails, adjustMsg);
		enqueueJob(job);
	}
	
	
	/**
	 * Delivers one event over up to three channels in turn: the in-app notification queue, SMS and
	 * email. Each channel is gated by its own settings and catches its own failures, so one
	 * channel failing never stops the next. Recipients are the users subscribed to eventID in that
	 * channel's subscription table, minus the sender, optionally narrowed to recipientData. When
	 * LocID is above 0, subscribers elsewhere are kept only if their access string contains the
	 * broadcast marker.
	 */
	public static void dispatchNotification(SessionSettings set, DbConnector db, int eventID, int LocID, String recipientData, String msg, String detailsLink, String invoiceDetails, boolean adjustMsg) 
	{
		String qry="";
		// The HTML entity &#x20A6; is replaced by the letter N before anything is stored or sent.
		// For example "Paid &#x20A6;500" becomes "Paid N500".
		msg = msg.replace("&#x20A6;", "N");
		
		
		
		
		if(set.appDebugMode) {
			System.out.println(eventID+ "- "+recipientData+ "- "+msg+ "- "+detailsLink);
		}
		// Markers are searched for inside users.Access. A user whose access contains the broadcast
		// marker gets CanGlobal 1 and receives events from every location.
		final String broadcastActivator = ":35:";
		// A subscriber's access string must contain this marker for the SMS channel to pick them.
		final String smsSendActivator = ":88:";
		final String emailSendActivator = ":88:";
		StringBuilder sb;
		ResultSetWrapper rsTemp;
		
		
		// The in-app channel runs only when the session allows broadcasting.
		if(set.getBroadcastAllowed()==1) {
			String dataPrefix="";
			// With adjustMsg the stored message is prefixed with the sender's user label, user id
			// and title and full name, followed by ACTION:. For example "Staff:7 <full name>
			// ACTION: Invoice saved".
			if(adjustMsg) {
				dataPrefix=set.getUserLabel()+":"+set.getUserId()+" "+set.getTitleFullName() +" ACTION: ";
			}	
		try {
			// Besides the subscription, an in-app recipient must hold the :145: access entry. The
			// sender is always excluded by UserID != session user.
			rsTemp = db.query("select `UserID`,`LocationID`,`users`.`Access` like '%"+broadcastActivator+"%' as `CanGlobal` "
					+ "from `notifiableevents_subscription`,`users`,`staff` "
					+ "where `notifiableevents_subscription`.`UserID`=`users`.`UID`  and `users`.`StaffID`=`staff`.`ID`  "
					+ "and `users`.`Access` like '%:145:%' and `UserID`!="+ set.getUserId() +" "
					+ "and `EventID`="+(eventID)+"" +(recipientData!=null ? " and `UserID` in ("+ recipientData +")" : "") );
			
			// All recipients go into one multi-row INSERT. Each passing subscriber adds a group of
			// the form (uid,'message','link'), followed by a comma.
			qry = "insert into `notificationqueue`(`UserID`,`Message`,`DetailsLink`) VALUES ";
			sb = new StringBuilder("");
			while (rsTemp.next()) {
				// Location filter. With LocID 3, a subscriber at location 2 is skipped unless
				// CanGlobal is 1. A LocID of 0 or less sends to every location.
				if(LocID>0 && rsTemp.getInt("LocationID") != LocID && rsTemp.getInt("CanGlobal")==0) { continue; }
				sb.append("(").append(rsTemp.getString("UserID")).append(",")
				.append("'").append(escapeSqlString(dataPrefix +msg)).append("',")
				.append("'").append(escapeSqlString(detailsLink)).append("'),");
			}
			rsTemp.refreshRows();
			// removeTrailing drops the comma after the last group. When no subscriber passed,
			// values is blank and no INSERT runs.
			String values=removeTrailing(sb.toString(),',');
			if(isNotBlank(values)) db.executeUpdate(qry+values);
		} catch (Exception e) {
			if(set.appDebugMode) {
				e.printStackTrace(System.out);
			}
		}
		} 
		
		
		
		
		// SMS runs only when the SMSNotiBroadCastAllowed setting is 1 and SMS is enabled for the
		// client.
		if(set.getSettingInt("SMSNotiBroadCastAllowed")==1 && set.getSmsEnabled()==1) {
		
			String dataPrefix="";
			if(adjustMsg) {
				// The SMS prefix has no ACTION: tag, unlike the in-app prefix.
				dataPrefix=set.getUserLabel()+":"+set.getUserId()+" "+set.getTitleFullName() +" ";
			}
			String msgBody=dataPrefix+msg;
		try {
			rsTemp = db.query("select `UserID`,`MobileNumber`,`LocationID`,`users`.`Access` like '%"+broadcastActivator+"%' as `CanGlobal` "
					+ "from `notifiableevents_sms`,`users`,`staff` "
					+ "where `notifiableevents_sms`.`UserID`=`users`.`UID`  and `users`.`StaffID`=`staff`.`ID`  "
					+ "and `users`.`Access` like '%"+smsSendActivator+"%' and `UserID`!="+ set.getUserId() +" "
					+ "and `EventID`="+(eventID)+""+(recipientData!=null ? " and `UserID` in ("+ recipientData +")" : ""));
			sb = new StringBuilder("");
			String mobile;
			// Passing numbers are joined into one comma list. For example, two valid numbers and
			// one too short give a list of two, plus a debug line for the third.
			while (rsTemp.next()) {
				if(LocID>0 && rsTemp.getInt("LocationID") != LocID && rsTemp.getInt("CanGlobal")==0) { continue; }
				mobile=rsTemp.getString("MobileNumber");
				
				// isPhoneLength decides which stored numbers are usable. Rejected numbers are
				// printed only in debug mode.
				if(isPhoneLength(mobile)) {
				if(sb.length()==0)
					sb.append(mobile);
				else
					sb.append(",").append(mobile);
				} else {
					if(set.appDebugMode) {
						System.out.println("Mobile Invalid: "+mobile);
					}
				}
			}
			rsTemp.refreshRows();
			try {
					if(set.appDebugMode) {
						System.out.println("SMS-Notification background job:"+sb.toString()+":"+msgBody);
					}
					// sendSMS gets the numbers split back into an array and the sender id from the
					// SMSSender setting. Nothing is sent when no number passed.
					if(sb.length()>0) sendSMS(set, sb.toString().split(","), set.getSettingString("SMSSender"),msgBody,true,false,null);
				} catch (Exception e) {
					// Send failures are printed even outside debug mode, whereas query failures in
					// this channel are printed only in debug mode.
					e.printStackTrace(System.out);
				}
			
		} catch (Exception e) {
			if(set.appDebugMode) {
				e.printStackTrace(System.out);
			}
		}
		
		} else {
			if(set.appDebugMode) {
				System.out.println("SMS Notification not enabled");
			}
		}
		
		
		// Email runs only when the EMailNotiBroadCastAllowed setting is 1 and mail is enabled for
		// the client.
		if(set.getSettingInt("EMailNotiBroadCastAllowed")==1 && set.getMailEnabled()==1) {
			
				String dataPrefix="";
				if(adjustMsg) {
					dataPrefix=set.getUserLabel()+":"+set.getUserId()+" "+set.getTitleFullName() +" ";
				}
				// The mail body is HTML: a heading with the company name, the sender prefix, the
				// message in a paragraph, then invoiceDetails inserted as given inside a div.
				String msgBody="<h3>"+set.getCompanyName()+" Activity Notification</h3><br/><br/>"+dataPrefix+"<br/><p>"+msg+"</p>"
						+"<br/><br/><div>"+invoiceDetails+"</div>";
			try {
				rsTemp = db.query("select `UserID`,`ExMail`,`LocationID`,`users`.`Access` like '%"+broadcastActivator+"%' as `CanGlobal` "
						+ "from `notifiableevents_email`,`users`,`staff` "
						+ "where `notifiableevents_email`.`UserID`=`users`.`UID`  and `users`.`StaffID`=`staff`.`ID`  "
						+ "and `users`.`Access` like '%"+emailSendActivator+"%' and `UserID`!="+ set.getUserId() +" "
						+ "and `EventID`="+(eventID)+"" +(recipientData!=null ? " and `UserID` in ("+ recipientData +")" : ""));
				sb = new StringBuilder("");
				String emailAddr;
				while (rsTemp.next()) {
					if(LocID>0 && rsTemp.getInt("LocationID") != LocID && rsTemp.getInt("CanGlobal")==0) { continue; }
					emailAddr=rsTemp.getString("ExMail");
					
					// MailSender.isValidEmail filters the stored addresses. Invalid ones are only
					// reported in debug mode.
					if(MailSender.isValidEmail(emailAddr)) {
					if(sb.length()==0)
						sb.append(emailAddr);
					else
						sb.append(",").append(emailAddr);
					} else {
						if(set.appDebugMode) {
							System.out.println("EMail Invalid: "+emailAddr);
						}
					}
					
					
				}
				rsTemp.refreshRows();
				try {
						if(set.appDebugMode) {
							System.out.println("EMail-Notification background job: "+sb.toString()+" : "+msgBody);
						}
						// A single mail goes to the whole comma-joined address list, with a
						// subject naming the company.
						if(sb.length()>0) sendMail(db, set, 0, sb.toString(), "Activity Notification on "+set.getCompanyName(), msgBody,null,true,false,null);
					} catch (Exception e) {
						e.printStackTrace(System.out);
					}
			} catch (Exception e) {
				if(set.appDebugMode) {
					e.printStackTrace(System.out);
				}
			}
		} else {
			if(set.appDebugMode) {
				System.out.println("EMAIL Notification not enabled");
			}
		}
	}


	/**
	 * Defaults: no hourly option, and Monthly (code 2) preselected.
	 */
	public static String buildFrequencyOptions(SessionSettings set) 
	{
		return buildFrequencyOptions(set, false, 2);		
	}

	/**
	 * Keeps Monthly preselected and lets the caller choose whether the hourly option appears.
	 */
	public static String buildFrequencyOptions(SessionSettings set, boolean showHourly) 
	{
		return buildFrequencyOptions(set, showHourly, 2);		
	}

	/**
	 * Builds option tags for a frequency select. The codes are 0 Daily, 1 Weekly, 2 Monthly, 3
	 * Quarterly, 4 Bi-Annually, 5 Annually, 6 Period Specified Above and 7 Hourly, and the option
	 * whose code equals selectedVal gets selected. A selectedVal outside 0 to 7, or 7 with
	 * showHourly off, selects nothing, so the browser shows the first option.
	 */
	public static String buildFrequencyOptions(SessionSettings set, boolean showHourly, int selectedVal) 
	{
		StringBuilder options=new StringBuilder("");
		// When shown, Hourly is appended first, so it heads the list ahead of Daily.
		options.append(showHourly ? "<option value=\"7\" "+(selectedVal==7 ? " selected " : "")+" >"+translate(set, "Hourly")+"</option>" : "");
		options.append("<option value=\"0\" "+(selectedVal==0 ? " selected " : "")+" >"+translate(set, "Daily")+"</option>");
		options.append("<option value=\"1\" "+(selectedVal==1 ? " selected " : "")+" >"+translate(set, "Weekly")+"</option>");
		options.append("<option value=\"2\" "+(selectedVal==2 ? " selected " : "")+" >"+translate(set, "Monthly")+"</option>");
		options.append("<option value=\"3\" "+(selectedVal==3 ? " selected " : "")+" >"+translate(set, "Quarterly")+"</option>");
		options.append("<option value=\"4\" "+(selectedVal==4 ? " selected " : "")+" >"+translate(set, "Bi-Annually")+"</option>");
		options.append("<option value=\"5\" "+(selectedVal==5 ? " selected " : "")+" >"+translate(set, "Annually")+"</option>");
		options.append("<option value=\"6\" "+(selectedVal==6 ? " selected " : "")+" >"+translate(set, "Period Specified Above")+"</option>");

		return options.toString();
	}


	/**
	 * Appends an inline script that calls play() on the element with id audioalert. The page must
	 * contain that element, or getElementById returns null and the script fails in the browser.
	 */
	public static void appendAudioAlert(StringBuilder appBuffer) 
	{	
		appendString(appBuffer, "<script> document.getElementById('audioalert').play();</script>");
	}
	
	

	/**
	 * Reads the SessionID request attribute. If it was never set, toString on null throws
	 * NullPointerException.
	 */
	public static String getSessionId(HttpServletRequest request) 
	{
		return request.getAttribute("SessionID").toString();
	}

	/**
	 * Returns the attribute that setScriptName stores, or "" when it has not been set. The
	 * NullPointerException from the missing attribute is swallowed.
	 */
	public static String getScriptName(HttpServletRequest request) 
	{
		String scriptName="";
		try { scriptName = request.getAttribute("scriptname").toString();
		} catch (Exception e) {
		}   

		return scriptName;
	}


	/**
	 * Turns the response into a download named alias. writeFormatted passes names built as
	 * title_stamp plus .html, .xml, .json, .txt or .csv.
	 */
	public static void setDownloadHeaders(HttpServletResponse response, String alias) 
	{
		setHeaderFromLine(response,"Content-Disposition: attachment; filename="+alias);
		setHeaderFromLine(response,"Filename: "+alias);
		setHeaderFromLine(response,"Content-Description: File Transfer");

	}


	/**
	 * Each content-type setter names UTF-8 both in the type and through setCharacterEncoding.
	 * Under the servlet rules these only take effect if called before response.getWriter(), which
	 * is why every writer here sets the type first.
	 */
	public static void setHtmlContentType(HttpServletResponse response) 
	{
		response.setContentType("text/html; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
	}


	/**
	 * JSON replies (output type 3 and noUI 3) use this type.
	 */
	public static void setJsonContentType(HttpServletResponse response) 
	{
		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
	}

	/**
	 * noUI 4 sets only this type and the no-cache headers, with no body.
	 */
	public static void setJavascriptContentType(HttpServletResponse response) 
	{
		response.setContentType("text/javascript; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
	}

	/**
	 * XML replies (output type 2 and the noUI -1 reply element) use this type.
	 */
	public static void setXmlContentType(HttpServletResponse response) 
	{
		response.setContentType("text/xml; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
	}

	/**
	 * Output type 6 uses this type.
	 */
	public static void setPlainTextContentType(HttpServletResponse response) 
	{
		response.setContentType("text/plain; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
	}

	/**
	 * Output type 8 uses this type.
	 */
	public static void setCsvContentType(HttpServletResponse response) 
	{
		response.setContentType("text/csv; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
	}


	/**
	 * Stamps Date, Expires and Last-Modified with the same current GMT time in the HTTP date
	 * pattern, so the response is already expired when sent. Cache-Control then forbids storage at
	 * browsers and shared proxies. X-Cached 0 is the counterpart of the 1 that setCacheHeaders
	 * writes.
	 */
	public static void setNoCacheHeaders(HttpServletResponse response) 
	{
		Calendar date = Calendar.getInstance();
		date.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
		// setCalendar with the GMT calendar makes the formatter print GMT times ending in GMT
		// rather than the server's zone.
		dateFormat.setCalendar(date);
		String strDate = dateFormat.format(date.getTime());

		response.setHeader("Date", strDate);
		response.setHeader("Expires", strDate);
		response.setHeader("Last-Modified", strDate);

		response.setHeader("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate, proxy-revalidate, s-maxage=0");
		response.setHeader("X-Cached", "0");
	}

	/**
	 * The cache lifetime in seconds is 60 × minutes × hours × days, a product and not a sum.
	 * setCache30Minutes passes 1,1,30 for 1,800 s. setCache1Day passes 1,24,60 for 86,400 s.
	 * setCache1Year passes 365,24,60 for 31,536,000 s. A zero in any argument makes the lifetime
	 * 0.
	 */
	public static void setCacheHeaders(HttpServletResponse response, int days, int hours, int minutes) 
	{
		int cacheTime = (60 * (minutes) * (hours) * (days));
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		dateFormat.setCalendar(calendar);
		// Expires is now plus cacheTime seconds, computed on the GMT calendar the formatter
		// shares.
		calendar.add(Calendar.SECOND, cacheTime);

		response.setHeader("Expires",dateFormat.format(calendar.getTime()));
		response.setHeader("Cache-Control", "public, maxage="+cacheTime);
		response.setHeader("X-Cached", "1");
	}

	public static void setCache30Minutes(HttpServletResponse response) 
	{
		// 60 × 30 × 1 × 1 = 1,800 seconds.
		setCacheHeaders(response,1,1,30);
	}
	public static void setCache2Minutes(HttpServletResponse response) 
	{
		// 60 × 2 = 120 seconds.
		setCacheHeaders(response,1,1,2);
	}

	public static void setCache5Minutes(HttpServletResponse response) 
	{
		// 60 × 5 = 300 seconds. writeFormatted uses this for cacheable GET replies of the typed
		// outputs.
		setCacheHeaders(response,1,1,5);
	}

	public static void setCache10Minutes(HttpServletResponse response) 
	{
		// 60 × 10 = 600 seconds.
		setCacheHeaders(response,1,1,10);
	}
	public static void setCache15Minutes(HttpServletResponse response) 
	{
		// 60 × 15 = 900 seconds. writeFormatted uses this for cacheable bare HTML fragments.
		setCacheHeaders(response,1,1,15);
	}
	public static void setCache1Day(HttpServletResponse response) 
	{
		// 60 × 60 × 24 × 1 = 86,400 seconds.
		setCacheHeaders(response,1,24,60);
	}

	public static void setCache7Days(HttpServletResponse response) 
	{
		// 60 × 60 × 24 × 7 = 604,800 seconds.
		setCacheHeaders(response,7,24,60);
	}

	public static void setCache1Year(HttpServletResponse response) 
	{
		// 60 × 60 × 24 × 365 = 31,536,000 seconds.
		setCacheHeaders(response,365,24,60);
	}
	
	
	

	public static void checkSession(HttpServletRequest request, HttpServletResponse response, SessionSettings set, DbConnector db) 
	{
		// noUI comes from the _noUI request parameter; handleSessionFailure uses it to choose the
		// shape of the failure reply.
		checkSession(request, response, set, db, getIntParam(request, "_noUI"));
	}

	public static void checkSession(HttpServletRequest request, HttpServletResponse response, SessionSettings set, DbConnector db, int noUI) 
	{
		// By default a valid session's LastUpdated is refreshed.
		checkSession(request, response, set, db, noUI,true);
	}

	/**
	 * Validates the logged-in session against the session table and hands failures to
	 * handleSessionFailure. Headless and nested-dispatch requests skip the check entirely. A
	 * session is valid when the user id is positive, the default password is no longer in use, and
	 * a session row matches user, SessionID and browser key with LastUpdated inside the timeout.
	 * On success it refreshes the timestamps when updateToFactor is set, and redirects to the
	 * two-factor page while that step is pending.
	 */
	public static void checkSession(HttpServletRequest request, HttpServletResponse response, SessionSettings set, DbConnector db, int noUI, boolean updateToFactor) 
	{
		if(!set.headlessMode && !set.nestedDispatch) {
		boolean hasSession=false;
		boolean isValid;
		// A user id of 0 or less means nobody is logged in. The query is then skipped and the
		// request fails with hasSession false.
		isValid= ((set.getUserId() > 0) ? true : false);
		isValid=isValid && (!set.usingDefaultPassword);
		String uQuery;
		String sessionIdentity=null;
		String sessionClientId=null;

		if (isValid) {
			// The SessionID attribute must exist here; buildClientKey derives the browser key that
			// the row must also match.
			sessionIdentity = request.getAttribute("SessionID").toString();
			sessionClientId = buildClientKey(request, set);
			// isValid is reset before the query, so any path that never reaches the Valid flag,
			// including an exception, ends as invalid.
			isValid = false;
			// Valid is 1 when LastUpdated lies within getSessionTimeout() minutes of UTC now. With
			// a timeout of 20, SUBTIME(UTC_TIMESTAMP(),'00:20:00') is the cutoff. SessionID and
			// browser key are escaped because they go into quoted literals.
			uQuery="select *,`LastUpdated` > SUBTIME(UTC_TIMESTAMP(),'00:"+set.getSessionTimeout()+":00') as `Valid` "
					+ ((set.getUserId() != 1 && set.getSettingInt("TimeRestrictedAccess")==1) ? " ,(CURRENT_TIME>='"+set.getAccessStartTime()+"' and CURRENT_TIME <='"+set.getAccessEndTime()+"') as `AccessTimeValid`"
							+ ",concat(',"+set.getAccessDays()+",') like concat('%,',WEEKDAY(UTC_DATE()),',%') as `AccessDayValid`" : "")
							+" from  `session`  where  `UID`='" + set.getUserId() + "' "
							+ "and `SessionID`='" + escapeSqlString(sessionIdentity) + "' and `BrowserID`='"+escapeSqlString(sessionClientId)+"'   order by `LastUpdated` desc ";


			ResultSetWrapper rsSession = db.query(uQuery);
			try {
				// hasSession records that a row was found even if it has expired, so the failure
				// reply can say the session expired.
				if(rsSession.first()){ hasSession=true;}
				if(rsSession.getInt("Valid")==1) { isValid = true; }
				
				// A Widerelogin flag on the row forces a new login. The request fails with noUI
				// -2, which writes a script sending the top window to logout.jsp.
				if(rsSession.getInt("Widerelogin")==1) {
					isValid=false;
					noUI=-2;
					set.setScriptBuffer(translate(set, "System settings was changed! Please login afresh"));
				}
				
				
				// Users other than 1 under TimeRestrictedAccess also need AccessTimeValid (current
				// time between the start and end times) and AccessDayValid. WEEKDAY counts Monday
				// as 0, and wrapping the day list in commas makes ",0,2,4," match ",2," but never
				// ",12,".
				if(set.getUserId() != 1 && set.getSettingInt("TimeRestrictedAccess")==1) {
					if(rsSession.getInt("AccessTimeValid")==0 || rsSession.getInt("AccessDayValid")==0) {
						isValid=false;
					}
					// This message is set whenever the restriction applies, even when access is
					// still allowed. The success branch clears the script buffer, so the message
					// only survives on failure.
					set.setScriptBuffer(translate(set, "Your system usage/access time has elapsed"));
				}
			} catch (Exception e) {
			}
		}

		if(!isValid)
			handleSessionFailure(request, response, set, db, noUI, hasSession);
		else {
			// Clears any message left by the checks above so that it does not reach the page of a
			// valid request.
			set.clearScriptBuffer();
			
			if(updateToFactor) {
			// Touching LastUpdated slides the timeout window forward. The update matches on
			// SessionID alone.
			uQuery="update  `session` set  `LastUpdated`=UTC_TIMESTAMP() where  `SessionID`='" + escapeSqlString(sessionIdentity) + "' ";
			db.executeUpdate(uQuery);
			// The global session row is refreshed together with the local one.
			updateGlobalSession(set, db);
			}
			// While two-factor authentication is pending, an uncached script sends the top window
			// to User_2fa.jsp. The method then returns normally, and writer failures are ignored.
			if(set.twoFactorPending) {
				try {
					setHtmlContentType(response);
					setNoCacheHeaders(response);
					PrintWriter out=response.getWriter();	
					printString(out, "<script type=\"text/javascript\">try{top.pU.canunload=true;}catch(exception){}top.window.location=\"User_2fa.jsp\";</script>");

				} catch (Exception e) {
				}
			}
		}
		}
	}


	/**
	 * Writes a failure reply whose shape depends on noUI and then calls throwServletFinished,
	 * whether or not writing succeeded. When a session row existed and no other message is
	 * pending, the message becomes Login Session Expired.
	 */
	public static void handleSessionFailure(HttpServletRequest request, HttpServletResponse response, SessionSettings set, DbConnector db ,int noUI, boolean hasSession)
	{
		
		try{
			PrintWriter out;
			if(hasSession && !set.hasScriptBuffer()) {
				// An earlier message, such as the access-time or re-login notice, takes priority
				// over this generic one.
				set.setScriptBuffer(translate(set, "Login Session Expired"));
			}
				

			
			// Any _offlinesync parameter forces case 6, the reply element sent with an HTML
			// content type.
			if(isNotNullString(getRequestParam(request, "_offlinesync"))) { noUI=6;}

			// Case 6 writes the reply element with status -1 as HTML and case -1 writes it as XML.
			// Case -2 writes a logout script, 3 a JSON relogin flag, 4 headers only, 0 a Location
			// header plus a redirect to login.jsp, and 5 nothing. Any other value writes a
			// lock-screen script and a reload warning.
			switch (noUI) {
			
			case 6:
				setHtmlContentType(response);
				setNoCacheHeaders(response);
				out = response.getWriter();
				printString(out, "<reply status=\"-1\" msg=\"" + translate(set, "Login Session Expired") + "\" />");
				break;
			case -1:
				setXmlContentType(response);
				setNoCacheHeaders(response);
				out = response.getWriter();
				printString(out, "<reply status=\"-1\" msg=\"" + translate(set, "Login Session Expired") + "\" />");
				
				
				break;
			case -2:
				setHtmlContentType(response);
				setNoCacheHeaders(response);
				out = response.getWriter();
				printString(out, "<script type=\"text/javascript\">try{top.pU.canunload=true;}catch(exception){}top.window.location=\"logout.jsp?_wsrl=1\";</script>");
				break;
				
			case 3:	
				setJsonContentType(response);
				setNoCacheHeaders(response);
				out = response.getWriter();
				// The two pieces together form {"relogin":"1"}.
				printString(out, "{ \"relogin\":\"1\"");					
				printString(out, "}");
				
				break;
				
			case 4:
				setJavascriptContentType(response);
				setNoCacheHeaders(response);
				
				break;
			case 0:
				// A Location header without a 3xx status does not redirect by itself, so the
				// inline script does the navigation.
				response.setHeader("Location", "login.jsp");
				setHtmlContentType(response);
				setNoCacheHeaders(response);
				out = response.getWriter();
				printString(out, "<script type=\"text/javascript\">top.window.location=\"login.jsp\";</script>");
				
				break;
			case 5:
			break;
			default:
				setHtmlContentType(response);
				setNoCacheHeaders(response);
				out = response.getWriter();
				// The default case expects the pU script object in the page, since it calls
				// pU.showScreenLoginLock.
				printString(out, "<script type=\"text/javascript\">pU.showScreenLoginLock();</script>");
				printString(out, "<div class='alert alert-warning'>" + translate(set, "Reload the page or resubmit the search-form") + "</div>");
				break;
			}

		} catch (Exception e) {
		}


		// Reached after every case, including when writing threw, because the catch above swallows
		// writer errors.
		throwServletFinished();
	}

	
	
	public static boolean checkModuleAccess(HttpServletRequest request, SessionSettings set, DbConnector db, String module, boolean recordModule) 
	{
		// The enforcing form: a missing module always throws.
		return checkModuleAccess(request, set, db, module, recordModule, true);		
	}
	
	/**
	 * Returns true when printing is enabled, when the session has the module, or when enforce is
	 * false. Otherwise it throws StateException, first putting a translated message into the
	 * status buffer unless the request is headless. With recordModule set and an rpMode parameter
	 * above 0, usage is recorded through recordModuleUsage under formatModuleName(module).
	 */
	public static boolean checkModuleAccess(HttpServletRequest request, SessionSettings set, DbConnector db, String module, boolean recordModule, boolean enforce) 
	{
		try {
			// printEnabled skips both the access check and the usage record.
			if (set.printEnabled) {
				return true;
			}
			if (!set.hasModuleAccess(module) && enforce) {
				// Headless callers get the untranslated message only in the exception. Interactive
				// callers also find the translated text in the status message.
				if (set.headlessMode) {
					throw new StateException("You dont have the privilege to use module : " + module);
				}
				set.setStatusMessage(translate(set, "You dont have the privilege to use module") + " : " + module);
				throw new StateException("You dont have the privilege to use module : " + module);
			}
			// An rpMode of 0 or an absent rpMode means no usage record.
			if (recordModule && getIntParam(request, "rpMode") > 0) {
				recordModuleUsage(request, set, db, formatModuleName(module));
			}
			return true;
		} catch (Throwable thrown) {
			// checked exceptions leave this method unchecked
			throw sneakyRethrow(thrown);
		}
	}
	
	public static boolean checkModuleAccess2(HttpServletRequest request, SessionSettings set, DbConnector db, String module, boolean recordModule) 
	{
		// Goes through checkModulePrivilege with throwing on, so a comma list of modules is
		// accepted as well as a single one.
		return checkModulePrivilege(request, set, db, module, recordModule, true);		
	}
	

	// Module access checks, activity and usage logging, global session updates, script naming,
	// licence checks, message output, and pager and totals helpers.


	@SneakyThrows
	public static boolean checkModulePrivilege(HttpServletRequest request, SessionSettings settings, DbConnector db, String modules, boolean logmode, boolean throwerror) {
		// printEnabled returns at once, before any module lookup.
		if(settings.printEnabled)
			return true;
		// A single module goes through checkModuleAccess. A comma list such as "12,15,20" succeeds
		// when lastAllowedIndex finds an allowed entry in it.
		if (!modules.contains(",")) return checkModuleAccess(request, settings, db, modules, logmode, throwerror);
		int indx=settings.lastAllowedIndex(modules.split(","));
		// No allowed entry with throwerror set raises StateException. The interactive message goes
		// to the footer buffer here, not the status message used by checkModuleAccess.
		if(indx<=-1&&throwerror){
			if(settings.headlessMode)
				throw new StateException("You dont have the privilege to use module : " + modules);
			settings.setFooterBuffer(translate(settings, "You dont have the privilege to use module")+" : " + modules);
			throw new StateException("You dont have the privilege to use module : " + modules);
		}
			// Usage is logged for the allowed entry at indx: with indx 1 of "12,15,20", module 15
			// is logged after toInt.
			if(logmode&&intSetting(request, "rpMode")>0)
				logModuleUsage(request, settings, db, toInt(modules.split(",")[indx]));
	    return true;
    }

	/**
	 * Writes one student activity row with DateTime and FinishTime both at UTC now, the remote IP,
	 * the device and the escaped event text. Insert failures are ignored so that logging never
	 * breaks the page.
	 */
	public static void logStudentActivity(HttpServletRequest request, SessionSettings settings, DbConnector conn, String event) {
		try {
			conn.executeUpdate("INSERT INTO `student_act_log` set "

					+ "  `DateTime`=UTC_TIMESTAMP()" + ",`FinishTime`=UTC_TIMESTAMP()" + ",`StudentID`=" + settings.getUserId()

					+ ",`IP`='" + request.getRemoteAddr() + "'" + ",`SystemName`='" + settings.deviceTimestamp + "-" + settings.deviceInfo + "'"
					+ ",`Event`='" + escapeSql(event) + "'");
		} catch (Exception ignored) {
		}
	}

	public static void logActivity(HttpServletRequest request, SessionSettings settings, DbConnector conn, String event) {
		// The act_log entry's StartTime is taken from the request's LastUpdate.
		insertActLog(request, settings, conn, event, true);
	}

	/**
	 * With lastupdate set, StartTime is FROM_UNIXTIME of the LastUpdate parameter when it parses
	 * as a number, and UTC_TIMESTAMP() otherwise. DateTime and FinishTime are always UTC now, and
	 * insert failures are ignored.
	 */
	public static void insertActLog(HttpServletRequest request, SessionSettings settings, DbConnector conn, String event, boolean lastupdate) {

		String starttime = "UTC_TIMESTAMP()";
		if (lastupdate) {
			String lastupdateint = paramText(request, "LastUpdate");
			starttime = unixTimeSql(lastupdateint, "UTC_TIMESTAMP()");
		}

		// The HTML entity &#x20A6; is turned into the letter N, as in dispatchNotification.
		event = replaceText("&#x20A6;", "N", event);

		try {
			// GeoLocID is added only when TrackGeoLocation is 1 and a location has been resolved
			// (geoLocationId above 0). Otherwise the column keeps its default.
			conn.executeUpdate("INSERT INTO `act_log` set "
					+ "`LocationID`=" + settings.getLocationId()
					+ ",`DateTime`=UTC_TIMESTAMP()"
					+ ",`FinishTime`=UTC_TIMESTAMP()"
					+ ",`StartTime`=" + starttime
					+ ",`UserID`=" + settings.getUserId()
					+ ",`IP`='" + request.getRemoteAddr() + "'"
					+ ",`SystemName`='" + settings.deviceTimestamp + "-" + settings.deviceInfo + "'"
					+ ",`Event`='" + escapeSql(event) + "'"
					+ (settings.getSettingInt("TrackGeoLocation") == 1 && settings.geoLocationId > 0 ? " ,`GeoLocID`='" + settings.geoLocationId + "'" : "")
			);
		} catch (Exception ignored) {
		}

	}

	/**
	 * Runs on web deployments only (isWeb). It records one module hit in the admin database's
	 * modules_usage, then stamps the client's last-hit time, IP and purpose in the central
	 * clients2 row. StartTime is NULL when LastUpdate is missing or not a number. Any failure is
	 * ignored.
	 */
	public static void logModuleUsage(HttpServletRequest request, SessionSettings settings, DbConnector conn, int moduleid) {
		if(isWeb){
			try {

				String lastupdateint = paramText(request, "LastUpdate");
				// A missing or non-numeric LastUpdate becomes the SQL literal NULL.
				String starttime = unixTimeSql(lastupdateint, "NULL");

				// Device is "<timestamp>-<info>" when deviceTimestamp is non-empty, else
				// deviceInfo alone. deviceTimestamp must not be null, because isEmpty is called on
				// it.
				conn.executeUpdate("INSERT INTO `" + settings.adminDbName + "`.`modules_usage` set "
						+ " `Version`='" + settings.version + "'"
						+ " ,`DateTime`=UTC_TIMESTAMP()"
						+ "  ,`StartTime`=" + starttime
						+ " ,`MID`='" + moduleid + "'"
						+ " ,`ClientID`='" + settings.getClientId() + "'"
						+ " ,`UID`='" + settings.getUserId() + "'"
						+ " ,`LID`='" + settings.getLocationId() + "'"
						+ " ,`IP`='" + settings.ipAddress + "'"
						+ " ,`Device`='" + (!settings.deviceTimestamp.isEmpty() ? settings.deviceTimestamp + "-" : "") + settings.deviceInfo + "'"
						+ (settings.geoLocationId > 0 ? " ,`GeoLocID`='" + settings.geoLocationId + "'" : "") + ";"
				);
				// The second statement runs only if the usage insert succeeded, since an exception
				// there skips the rest of the try block.
				conn.executeUpdate("update `erprev_posrev`.`clients2` set "
						+ "`LastHitDate`=UTC_TIMESTAMP()"
						+ ",`LastHitIP`='" + settings.ipAddress + "'"
						+ ", `LastHitPurpose`='Module " + moduleid + " Usage by User-ID:" + settings.getUserId() + "'"
						+ " where `ID`=" + settings.getClientId()
				);

			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Turns numeric text into a FROM_UNIXTIME(...) expression, or returns the fallback. " 12.5 "
	 * gives FROM_UNIXTIME(12.5), and blank or "abc" gives the fallback. Because the value goes
	 * through BigDecimal and toPlainString, only a plain number reaches the SQL, and 1E3 comes out
	 * as 1000.
	 */
	private static String unixTimeSql(String value, String fallback) {
		if (!hasValue(value))
			return fallback;
		try {
			return "FROM_UNIXTIME(" + new BigDecimal(value.trim()).toPlainString() + ")";
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Web deployments only. REPLACE deletes any existing row that clashes on a unique key and
	 * inserts the new one, so repeated calls keep a single row per key; which columns form the key
	 * is set by the table. Failures are ignored.
	 */
	public static void upsertGlobalSession(SessionSettings settings, DbConnector conn) {
		if(isWeb){
			try {

				conn.executeUpdate("replace INTO `erprev_posrev`.`global_session` set "
						+ "  `LastUpdate`=UTC_TIMESTAMP()"
						+ " ,`CID`='" + settings.getClientId() + "'"
						+ " ,`UID`='" + settings.getUserId() + "'"
						+ " ,`IP`='" + settings.ipAddress + "'"
						+ " ,`Device`='" + (!settings.deviceTimestamp.isEmpty() ? settings.deviceTimestamp + "-" : "") + settings.deviceInfo + "'"
						+ " ,`GeoLocID`='" + settings.geoLocationId + "'"
						+ ";"
				);

			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Refreshes LastUpdate, IP and GeoLocID of the row for this client and user. It changes
	 * nothing when upsertGlobalSession never created that row, and failures are ignored.
	 */
	public static void updateGlobalSession(SessionSettings settings, DbConnector conn) {
		if(isWeb){
			try {

				conn.executeUpdate("update `erprev_posrev`.`global_session` set "
						+ "  `LastUpdate`=UTC_TIMESTAMP()"
						+ " ,`IP`='" + settings.ipAddress + "'"
						+ " ,`GeoLocID`='" + settings.geoLocationId + "'"
						+ " where `CID`='" + settings.getClientId() + "'"
						+ " and `UID`='" + settings.getUserId() + "'"
						+ ";"
				);

			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Removes the client-and-user row from the global session table on web deployments; failures
	 * are ignored.
	 */
	public static void deleteGlobalSession(SessionSettings settings, DbConnector conn) {
		if(isWeb){
			try {

				conn.executeUpdate(" delete from `erprev_posrev`.`global_session` "
						+ " where `CID`='" + settings.getClientId() + "'"
						+ " and `UID`='" + settings.getUserId() + "'"
						+ ";"
				);

			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Tags the request with a per-URL script name and then runs loadSettings, so one call does
	 * both.
	 */
	public static void setScriptName(HttpServletRequest request, HttpServletResponse response, DbConnector cn, SessionSettings settings) {
		String str = request.getRequestURL() + "";
		String query = request.getQueryString();
		if (hasValue(query)) {
			str += "?" + query;
		}
		// The name is _<absolute hash>_ of the full URL plus query string, so the same page with
		// the same query always gets the same name. writePage uses it as the key of an empty
		// object under pU.ps.
		request.setAttribute("scriptname", "_" + Math.abs(str.hashCode()) + "_");
		loadSettings(request, cn, settings);
	}

	/**
	 * Copies the licensed flag into the session. It throws CommandException when the component key
	 * check fails or the application is not activated, and CleanupException when expired. The
	 * licensed, activated and expired application attributes must all be set, because toString is
	 * called on each.
	 */
	@SneakyThrows
	public static void checkLicense(SessionSettings settings, ServletContext application) throws CommandException, CleanupException {
		settings.setActive(toBool(application.getAttribute("licensed").toString()));
		// The key from KeyProvider goes through decodeKey and is compared by
		// SchedulerListener.isExpectedKey.
		if (!SchedulerListener.isExpectedKey(new String(decodeKey(KeyProvider.getKey())))) {
			throw new CommandException("Invalid Software Component Detected");
		}
		if (!toBool(application.getAttribute("activated").toString()))
			throw new CommandException(translate(settings, "Application Not properly initialized") + ": " + application.getAttribute("ErrorMsg"));
		if (toBool(application.getAttribute("expired").toString()))
			throw new CleanupException(translate(settings, "Application License Expired") + ": " + application.getAttribute("ErrorMsg"));
	}

	/**
	 * Only headless (API) replies get the id, in the shape chosen by apiResponseFormat. Formats 1
	 * and 2 get an XML element, 3 a JSON member with a leading comma, and 8 a comma-separated
	 * line; any other format gets nothing. For example format 3 with id 42 appends
	 * ,"TransactionID":"42".
	 */
	public static void appendTransactionId(StringBuilder sb, SessionSettings settings, int id) {
		if (!settings.headlessMode) return;
        switch (settings.apiResponseFormat) {
            case 1, 2 -> sb.append("<TransactionID>" + id + "</TransactionID>");
            case 3 -> sb.append(",\"TransactionID\":\"" + id + "\" ");
            case 8 -> sb.append("TransactionID:," + id + "\n");
        }
	}

	/**
	 * Wraps tags in the reply envelope: JSON for headless format 3, otherwise an XML reply
	 * element.
	 */
	public static void appendReply(final StringBuilder sb, SessionSettings settings, String tags) {
		// Interactive requests always use the fixed 2, so they get the XML form whatever
		// apiResponseFormat holds.
		int rtrycnt = (settings.headlessMode) ? settings.apiResponseFormat : 2;
        switch (rtrycnt) {
            case 3 -> {
                appendString(sb, "{ ");
                // Errors take priority over success. Any script or footer text gives status 0,
                // with both texts joined into error. Header text gives status 1 and msg only when
                // neither error buffer has text. With no message at all the envelope carries no
                // status.
                if (settings.hasScriptBuffer() || settings.hasFooterBuffer()) {
                    appendString(sb, "\"status\":\"0\"  ,\"error\":\"");
                    if (settings.hasScriptBuffer())
                        appendString(sb, escapeJson(settings.getScriptBuffer()));
                    if (settings.hasFooterBuffer())
                        appendString(sb, escapeJson(settings.getFooterBuffer()));
                    appendString(sb, "\" ");
                } else if (settings.hasHeaderBuffer()) {
                    appendString(sb, "\"status\":\"1\" ,\"msg\":\"");
                    appendString(sb, escapeJson(settings.getHeaderBuffer()));
                    appendString(sb, "\" ");
                }
                // tags is appended raw after the status members and before the closing brace.
                if (notEmpty(tags))
                    appendString(sb, tags);
                appendString(sb, "}");
            }
            default -> {
                appendString(sb, "<reply ");
                if (settings.hasScriptBuffer() || settings.hasFooterBuffer()) {
                    appendString(sb, "status=\"0\" msg=\"\" ");
                    appendString(sb, " error=\"");
                    if (settings.hasScriptBuffer())
                        appendString(sb, escapeXml(settings.getScriptBuffer()));
                    if (settings.hasFooterBuffer())
                        appendString(sb, escapeXml(settings.getFooterBuffer()));
                    appendString(sb, "\" ");
                } else if (settings.hasHeaderBuffer()) {
                    // Success replies also carry lastupdate, the current unix time from
                    // unixTime().
                    appendString(sb, "status=\"1\" error=\"\" msg=\"");
                    appendString(sb, escapeXml(settings.getHeaderBuffer()));
                    appendString(sb, "\" ");
                    appendString(sb, "lastupdate=\"" + unixTime() + "\" ");
                }
                // For example, header text Saved and no tags give <reply status="1" error=""
                // msg="Saved" lastupdate="…" ></reply>.
                appendString(sb, ">");
                if (notEmpty(tags))
                    appendString(sb, tags);
                appendString(sb, "</reply>");
            }
        }
	}

	/**
	 * Each of the three inserts its alert at position 0, so a later insert lands above an earlier
	 * one. The final order from the top is info, success, error, then the original body. Each
	 * buffer is cleared after use.
	 */
	public static void appendMessages(final StringBuilder sb, SessionSettings stgs) {
		appendErrorMessage(sb, stgs);
		appendSuccessMessage(sb, stgs);
		appendInfoMessage(sb, stgs);
	}

	/**
	 * The output buffer becomes a dismissible info alert. It is inserted raw, so the buffer must
	 * already hold displayable HTML. The buffer is cleared even when it was empty.
	 */
	public static void appendInfoMessage(final StringBuilder sb, SessionSettings stgs) {
		if (stgs.hasOutputBuffer())
			sb.insert(0, "<div class=\"alert alert-info alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button>" + stgs.getOutputBuffer() + "</div>");
		stgs.clearOutputBuffer();
	}

	/**
	 * Unlike the other message writers, this appends at the end and leaves the script buffer as it
	 * is.
	 */
	public static void appendWarningMessage(final StringBuilder sb, SessionSettings stgs) {
		if (stgs.hasScriptBuffer())
			appendString(sb, "<div class=\"alert alert-warning alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button><i class=\"icon fa fa-warning\"></i>" + stgs.getScriptBuffer() + "</div>");
	}

	public static void appendErrorMessage(final StringBuilder sb, SessionSettings stgs) {
		// Footer text, the buffer for errors, is shown with a warning style and then cleared.
		if (stgs.hasFooterBuffer())
			sb.insert(0, "<div class=\"alert alert-warning alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button><i class=\"icon fa fa-warning\"></i>" + stgs.getFooterBuffer() + "</div>");
		stgs.clearFooterBuffer();
	}

	public static void appendSuccessMessage(final StringBuilder sb, SessionSettings stgs) {
		// Header text, the buffer for success, is shown with a check icon and then cleared.
		if (stgs.hasHeaderBuffer())
			sb.insert(0, "<div class=\"alert alert-success alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button><i class=\"icon fa fa-check\"></i>" + stgs.getHeaderBuffer() + "</div>");
		stgs.clearHeaderBuffer();
	}

	public static void appendAlert(StringBuilder sb, String msg) {
		// Appends a dismissible warning alert holding msg as raw HTML. Nothing is read from or
		// cleared in the session.
		sb.append("<div class=\"alert alert-warning alert-dismissible\"><button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button><i class=\"icon fa fa-check\"></i>" + msg + "</div>");
	}

	/**
	 * Closes the request's connection unless the outputcloseable request attribute says otherwise.
	 * Any open transaction is rolled back first, with str passed to rollbackIfInTransaction, then
	 * the connection is disconnected. A rollback error is printed with a timestamp, and the
	 * disconnect still happens.
	 */
	public static void outputText(HttpServletRequest request, DbConnector conn, String str) {
		boolean cmode = true;
		// Without the attribute the connection is closed. Only an attribute that isTrue rejects
		// keeps it open.
		if (isSet(request.getAttribute("outputcloseable"))) {
			cmode = isTrue(request.getAttribute("outputcloseable"));
		}
		if (cmode) {
			try {
				if (conn != null)
					conn.rollbackIfInTransaction(str);
			} catch (SQLException ex) {
				System.out.println(ex.getMessage() + " \t\t@" + now());
			}
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		}
	}

	/**
	 * For licences with appkeylevel above 0 and no AllowedModules yet, builds the ids of modules
	 * whose AppKeyLevel is at least the licence level and stores them in appProperties. Level 2
	 * with modules at levels 1, 2 and 3 keeps those at 2 and 3. The list starts with 0, so a
	 * failed query still leaves "0".
	 */
	public static void loadAllowedModules(DbConnector conn, SessionSettings settings) {
		if (settings.appProperties.getIntValue("appkeylevel") > 0 && isBlank(settings.appProperties.getProperty("AllowedModules"))) {
			boolean ql = false;
			// A connection opened here is also closed here, while a connection passed in is left
			// open for its owner.
			if (conn == null) {
				ql = true;
				conn = adminDbConnection(settings);
			}
			StringBuilder sb = new StringBuilder("0");
			try {
				ResultSetWrapper rs = conn.query("select `ID` from `modules` where `AppKeyLevel`>=" + settings.appProperties.getIntValue("appkeylevel"));
				while (rs.next()) {
					sb.append(",").append(rs.getString("ID"));
				}
				rs.refreshRows();
			} catch (Exception ignored) {
			}
			settings.appProperties.setProperty("AllowedModules", sb.toString());
			if (ql) {
				conn.disconnect();
				conn = null;
			}
		}
	}

	public static void initProperties(SessionSettings settings) {
		// Replaces appProperties with a fresh load from propertiesSource, dropping any client
		// values set earlier.
		settings.appProperties = new ExtendedProperties().load(propertiesSource);
	}

	/**
	 * Finds the client this request belongs to and fills appProperties with its registry data. It
	 * must run before loadSettings, which copies DBName out of appProperties. It throws
	 * ConnectionException when this server is not active or no client matches, and
	 * CleanupException when the client is disabled.
	 */
	@SneakyThrows
	public static void loadClientProperties(HttpServletRequest request, HttpServletResponse response, SessionSettings settings) {
		ResultSetWrapper cs;

		// Each call starts from the file properties and blanks _OID, so a previous client's id
		// never carries over.
		settings.appProperties = new ExtendedProperties().load(propertiesSource);
		settings.appProperties.setProperty("_OID", "");

		DbConnector conn = adminDbConnection(settings);
		String serverid = settings.appProperties.getProperty("serverid");
		// The server id from the properties must have an active row (Status 1) in the servers
		// table. Otherwise the connection is closed and the request fails with a message about
		// reconnecting.
		cs = conn.query("select `ServerGID` from `erprev_posrev`.`servers` where `ServerID`='" + serverid + "' and `Status`=1 ");
		if (!cs.next()) {
			sendSystemOut(now() + " server: " + serverid + " is not active, so app usage  ignored ", settings);
			cs.refreshRows();
			conn.closeConnection();
			throw new ConnectionException(translate(settings, "The accessed server is  currently not active. Please close your browser completely, disconnect and reconnect your internet, so that your ISP can point to the current server "));
		}
		cs.refreshRows();

		String url = request.getServerName();

		int cid = 0;
		// A positive _OID parameter picks the client directly. Otherwise the host name the request
		// was sent to is looked up in accessurl for this customer type.
		if (notEmpty(paramValue(request, "_OID")) && intParam(request, "_OID") > 0) {
			cid = intParam(request, "_OID");
		} else {
			// the host name comes from the request, so it is escaped before going into the query
			cs = conn.query("select `ClientID` from `erprev_posrev`.`accessurl` where `URL`='" + escapeSql(url) + "' and `AppID`=" + settings.customerType);
			if (cs.next())
				cid = cs.getInt("ClientID");
			cs.refreshRows();
		}

		if (cid > 0) {
			// LicenseValid is 1 while the licence end date, taken at 23:59:59, is still after UTC
			// now. ExpireDays counts days from today to that date and goes negative once it has
			// passed.
			cs = conn.query("select *,(TIMESTAMP(`LicenseExpires`,'23:59:59') > UTC_TIMESTAMP() ) as `LicenseValid`,DATEDIFF(`LicenseExpires`,CURDATE())  as `ExpireDays` from `erprev_posrev`.`clients2` where `ID`=" + cid);
			if (cs.pageIndex() > 0) {
				cs.next();
				if (cs.getInt("Enabled") == 0) {
					cs.refreshRows();
					conn.closeConnection();
					throw new CleanupException(translate(settings, "Account is disabled!"));
				}
				// clientId is set on the session as well as in the _OID and ClientID properties.
				settings.clientId = cs.getInt("ID");
				settings.appProperties.setProperty("_OID", cs.getString("ID"));
				settings.appProperties.setProperty("ClientID", cs.getString("ID"));
				settings.appProperties.setProperty("OrgName", cs.getString("CompanyName"));
				settings.appProperties.setProperty("OrgContactName", cs.getString("ContactName"));
				settings.appProperties.setProperty("OrgMobileNumber", cs.getString("MobileNumber"));
				settings.appProperties.setProperty("OrgEmail", cs.getString("Email"));
				settings.appProperties.setProperty("OrgAddress", cs.getString("Address"));
				settings.setCompanyName(cs.getString("CompanyName"));
				settings.appProperties.setProperty("IsFree", "" + cs.getInt("IsFree"));
				if (cs.getInt("IsFree") == 1) {
					// Free accounts are marked as impersonating, which is what checkRecordLimit
					// tests before counting rows.
					settings.markImpersonating();
				}
				settings.appProperties.setProperty("AppType", cs.getString("Type"));
				// ExpireDays is what addRenewalNotice reads to decide whether to show the renewal
				// notice.
				settings.appProperties.setProperty("ExpireDays", cs.getString("ExpireDays"));
				settings.appProperties.setProperty("expired", cs.getInt("LicenseValid") + "");
				// DBName here is the value loadSettings later copies into the connector and
				// clientDbName.
				settings.appProperties.setProperty("DBName", cs.getString("DB_NAME"));
				settings.appProperties.setProperty("ClientResPath", cs.getString("ClientResPath"));
				settings.appProperties.setProperty("maxallowedusers", cs.getString("Users"));
				settings.appProperties.setProperty("appkeylevel", cs.getString("AppKeyLevel"));
				settings.appProperties.setProperty("Keytimestamp", cs.getString("DateRegLong"));
				settings.appProperties.setProperty("DateRegLong", cs.getString("DateRegLong"));
				settings.appProperties.setProperty("ExpID", cs.getString("ExpID"));

				cs.refreshRows();
				// Now that the client's appkeylevel is known, module limits are computed on the
				// same admin connection.
				loadAllowedModules(conn, settings);
			}
			cs.refreshRows();
		} else {
			// appProperties is nulled before throwing.
			settings.appProperties = null;
			throw new ConnectionException(translate(settings, "URL Error! Please check the access url. " + url + " An account for the url was not found "));
		}

		if (conn != null) {
			conn.closeConnection();
			conn = null;
		}
	}

	public static QueryInfo createPager(HttpServletRequest request, SessionSettings settings) {
		// Paging with no row limit of the caller's own, so the maxallowedrecords setting applies.
		return createPagerWithLimit(request, settings, 0);
	}

	public static QueryInfo createPagerWithLimit(HttpServletRequest request, SessionSettings settings, int rowlimit) {
		// A positive rowlimit overrides the maxallowedrecords setting, and _pagenationdisabled set
		// to 1 turns paging off. startRow and TotalRecords come from the request, where the page
		// links send them back.
		return createPagerFrom(intParam(request, "startRow"), intParam(request, "TotalRecords"), settings, (rowlimit > 0) ? rowlimit : intSetting(request, "maxallowedrecords"), intSetting(request, "_pagenationdisabled") == 1);
	}

	/**
	 * Builds the LIMIT clause for a paged query. Negative startrow or totalrecs keep the
	 * QueryInfo's own values, the total is capped at 200,000, and rowLimit is clamped to maxLimit.
	 * With startRow 40, total 95 and limit 20 the clause is " limit 40,20", and startRow 0 gives "
	 * limit 0,20". A total of 0, as on a first request, or one not above the limit always gives "
	 * limit 0,20" whatever startRow is.
	 */
	public static QueryInfo createPagerFrom(int startrow, int totalrecs, SessionSettings settings, int maxallowedrecords, boolean forceNoPaging) {
		QueryInfo pager = new QueryInfo();
		pager.noPaging = forceNoPaging;
		if (!pager.noPaging) {
			if (startrow > -1) {
				pager.startRow = startrow;
			}
			if (totalrecs > -1)
				pager.totalRecords = totalrecs;
			if (pager.totalRecords > 200000)
				pager.totalRecords = 200000;
			// A maxallowedrecords of 0 keeps the default maxLimit, except that app clients and
			// small screens drop to defaultLimit.
			if (maxallowedrecords == 0) {
				if (settings.usesAppClient || settings.smallScreen)
					pager.maxLimit = pager.defaultLimit;
			} else {
				pager.maxLimit = maxallowedrecords;
			}
			// A rowLimit below 1 takes the whole maxLimit, and one above it is cut back to
			// maxLimit.
			if (pager.rowLimit < 1)
				pager.rowLimit = pager.maxLimit;
			if (pager.rowLimit > pager.maxLimit)
				pager.rowLimit = pager.maxLimit;
			if (pager.totalRecords > pager.rowLimit) {
				if (pager.startRow > 0) {
					pager.limitClause = " limit " + pager.startRow;
				}
				if (pager.startRow > 0 && pager.rowLimit > 0)
					pager.limitClause += "," + pager.rowLimit;
				else if (pager.startRow == 0 && pager.rowLimit > 0)
					pager.limitClause = " limit " + "0" + "," + pager.rowLimit;
			} else {
				pager.limitClause = " limit " + "0" + "," + pager.rowLimit;
			}
		}
		return pager;
	}

	/**
	 * Fills totalRecords and hasMore at most once per pager. While the total is still 0 it runs
	 * SELECT FOUND_ROWS(), which in MySQL returns the row count that the connection's previous
	 * SQL_CALC_FOUND_ROWS select would have had without its LIMIT. It therefore has to follow that
	 * query on the same connection. A failed count leaves the total at 0.
	 */
	public static void computeTotals(SessionSettings settings, DbConnector conn, QueryInfo pager, String totalsquery) {
		if (pager.noPaging) return;
		// The computed flag lets several navigation builders call this for the same pager with
		// only one count query.
		if (pager.computed) return;
		if (pager.totalRecords == 0) {
			ResultSetWrapper cs;
			totalsquery = "SELECT FOUND_ROWS() as  `TotalRecords`";
			try {
				cs = conn.query(totalsquery);
				cs.next();
				pager.totalRecords = cs.getInt("TotalRecords");
				cs.refreshRows();
			} catch (Exception ignored) {
			}
		}

		// hasMore is true when the total exceeds one page, for example 95 rows at 20 per page.
		pager.hasMore = (pager.totalRecords > pager.rowLimit);
		pager.computed = true;
	}

	/**
	 * Adds " out of N" only when more rows exist than one page shows, as in "Total: 20 out of 95".
	 */
	public static String pagerTotalsHtml(SessionSettings settings, QueryInfo pager, String totallabel, String totalsreply) {
		return "<h3 class=\"redcolor view_totals\">" + totallabel + ": " + totalsreply + "" + (pager.hasMore ? " out of " + pager.totalRecords : "") + "</h3>";
	}

	public static String totalsHtml(SessionSettings settings, String lbl, String vlue) {
		// Same heading markup without the pager part.
		return "<h3 class=\"redcolor view_totals\">" + lbl + ": " + vlue + "</h3>";
	}

	/**
	 * Page links for a paged result: one anchor per page whose href is ajaxurl plus startRow,
	 * RowLimit and TotalRecords, so the next request can skip the count. The page whose start
	 * equals startRow gets the active class. Returns "" when everything fits on one page or paging
	 * is off.
	 */
	public static String pageLinks(SessionSettings settings, DbConnector conn, QueryInfo pager, String totalsquery, String ajaxurl) {
		computeTotals(settings, conn, pager, totalsquery);

		String result = "";

		if (pager.hasMore && (!pager.noPaging)) {
			// endRow is clamped to the total. startRow 80 with limit 20 and total 95 gives 100,
			// clamped to 95, shown as rows 81 to 95.
			pager.endRow = pager.startRow + pager.rowLimit;
			if (pager.endRow > pager.totalRecords) pager.endRow = pager.totalRecords;
			result = "<span>Rows <b>" + (pager.startRow + 1) + "</b> to <b>" + (pager.endRow) + "</b> of <b>" + formatNumber((double) pager.totalRecords) + "</b></span>";
			result += "<span style=\"margin-left:20px;\"> Page: </span>" + "    ";
			int pageno = 0;
			// Pages step by rowLimit: 95 rows at 20 per page give starts 0, 20, 40, 60 and 80, so
			// five links numbered 1 to 5.
			for (int i = 0; i < pager.totalRecords; i += pager.rowLimit) {
				pageno++;
				result += "<a href=\"" + ajaxurl + "&startRow=" + i + "&RowLimit=" + pager.rowLimit + "&TotalRecords=" + pager.totalRecords + "\" "
						+ " class=\"" + ((pager.startRow == i) ? "active" : "") + "\">" + pageno + "</a>";
			}
		}

		return result;
	}

	/**
	 * The same page data as pageLinks, as a select of page starts that runs onchange. Hidden
	 * RowLimit and TotalRecords inputs let the form resubmit them.
	 */
	public static String pageSelect(SessionSettings settings, DbConnector conn, QueryInfo pager, String totalsquery, String onchange) {
		computeTotals(settings, conn, pager, totalsquery);

		String result = "";

		// When there is a single page or paging is off, only a "Rows 1 to N of N" summary is
		// written.
		if (pager.hasMore && (!pager.noPaging)) {
			pager.endRow = pager.startRow + pager.rowLimit;
			if (pager.endRow > pager.totalRecords) pager.endRow = pager.totalRecords;
			result = "<span>Rows <b>" + (pager.startRow + 1) + "</b> to <b>" + (pager.endRow) + "</b> of <b>" + formatNumber((double) pager.totalRecords) + "</b></span>";
			result += "<span style=\"margin-left:20px;\"> Page: </span>" + "    ";
			result += "<select name=\"startRow\" onchange=\"" + onchange + "\">";
			int pageno = 0;
			for (int i = 0; i < pager.totalRecords; i += pager.rowLimit) {
				pageno++;
				result += "<option value=\"" + i + "\"  " + ((pager.startRow == i) ? "selected" : "") + ">" + pageno + "</option>";
			}
			result += "</select>";

			result += "<input type=\"hidden\" name=\"RowLimit\" value=\"" + pager.rowLimit + "\" />"
					+ "<input type=\"hidden\" name=\"TotalRecords\" value=\"" + pager.totalRecords + "\" />";
		} else
			result = "<span>Rows <b>" + (pager.startRow + 1) + "</b> to <b>" + (pager.totalRecords) + "</b> of <b>" + pager.totalRecords + "</b></span>";
		return result;
	}

	public static String pageSelectDefault(SessionSettings settings, DbConnector conn, QueryInfo pager, String totalsquery) {
		// Delegates to the inherited pageNavigation with a null callback.
		return pageNavigation(settings, conn, pager, totalsquery, null);
	}

    public static String buildPageNavHtml(SessionSettings settings, DbConnector db, QueryInfo info, String key, String paginateCallback) {
        // Builds the HTML pagination bar ("Showing rows x to y of N" plus one link per page)
        // for a paged result; the page links call paginateCallback when one is given.

        String resultSetStr = "";

        // computeTotals runs before the hasMore and noPaging checks, so its query cost is paid even
        // when this returns an empty string.
        computeTotals(settings, db, info, key);

        if (info.hasMore == true) {

            if (info.noPaging == false) {

                info.endRow = info.startRow + info.rowLimit;

                // Clamps the last shown row on the final page. With startRow 40, rowLimit 20 and 50
                // rows, endRow becomes 50 rather than 60, so the bar reads "41 to 50 of 50".
                if (info.endRow > info.totalRecords)
                    info.endRow = info.totalRecords;

                // The rows summary formats the total with formatCount inside a navigation element
                // that is hidden when printing.
                resultSetStr += "<nav class=\"text-right view_totals hideonprint\">"
                        + "<ul class=\"pagination no-margin\"><li ><span>"
                        + "Showing rows " + (info.startRow + 1) + " to " + info.endRow + " of " + formatCount((double) info.totalRecords)
                        + "</span></li>"
                        + "<li ><span> Page: </span></li>"
                        + "    ";
                int x = 0;
                // Headless requests get the summary without page links.
                if (settings.headlessMode == false) {
                    // One link per page, stepping j by rowLimit. The page count is the total
                    // divided by the page size, rounded up: 50 rows at 20 per page gives j = 0, 20
                    // and 40, so three links. rowLimit must be positive, or j never advances.
                    for (int j = 0; j < info.totalRecords; j = j + info.rowLimit) {
                        x++;

                        // A page counts as current only when startRow equals its start row exactly.
                        // A startRow that is not a multiple of rowLimit marks no page as active.
                        resultSetStr += "<li class='" + ((info.startRow == j) ? "active" : "") + "'>"
                                + ((info.startRow == j) ? "<span>" + x + "</span>"
                                        : ("<a  onclick='" + (paginateCallback == null
                                                ? ("pU.submitpagenatedform2(this," + info.rowLimit + "," + j + ","
                                                        + info.totalRecords + ");")
                                                : ("executeFunctionByName(\"" + paginateCallback + "\",window,\""
                                                        + ("&RowLimit=" + info.rowLimit + "&startRow=" + (j)
                                                                + "&TotalRecords=" + info.totalRecords + "")
                                                        + "\");"))
                                                + " return false;'>" + x + "</a>"))
                                + "</li>";
                    }
                }
                resultSetStr += "</ul></nav>";
            }
        }

        return resultSetStr;
    }

    /**
     * XML form of the pagination data. It emits one startRowOptions element per page, and
     * current="1" marks the page whose start row equals startRow.
     */
    public static String buildPageNavXml(SessionSettings settings, DbConnector db, QueryInfo info, String key) {
        String resultSetStr = "";

        // Counts are settled first, so hasMore is reliable for the checks that follow.
        computeTotals(settings, db, info, key);

        if (info.hasMore == true) {

            if (info.noPaging == false) {

                info.endRow = info.startRow + info.rowLimit;

                if (info.endRow > info.totalRecords)
                    info.endRow = info.totalRecords;

                // TotalRecords appears twice, raw in its own element and formatted by formatCount
                // as an attribute. The element's startRow is 1-based, while each page option's
                // startRow is a 0-based offset.
                resultSetStr += "<TotalRecords>" + info.totalRecords + "</TotalRecords>"
                        + "<RecordNavigation"
                        + " TotalRecords=\"" + formatCount((double) info.totalRecords) + "\""
                        + " startRow=\"" + (info.startRow + 1) + "\""
                        + " endRow=\"" + info.endRow + "\" "
                        + " RowLimit=\"" + info.rowLimit + "\" >";

                int x = 0;
                // Headless requests get the RecordNavigation element without the page options.
                if (settings.headlessMode == false) {

                    for (int j = 0; j < info.totalRecords; j = j + info.rowLimit) {
                        x++;
                        String current = (info.startRow == j) ? "1" : "0";

                        resultSetStr += "<startRowOptions"
                                + " value=\"" + j + "\""
                                + " startRow=\"" + (j) + "\""
                                + " TotalRecords=\"" + info.totalRecords + "\""
                                + " RowLimit=\"" + info.rowLimit + "\""
                                + " Page=\"" + x + "\""
                                + " current=\"" + current + "\" />";
                    }
                }
                resultSetStr += "</RecordNavigation>";
            }
        }

        return resultSetStr;
    }

    /**
     * Returns a fragment beginning with a comma, ,"pagenation":{...}, to be placed after other
     * members inside an open JSON object. startRow is 1-based and PageLimit carries rowLimit.
     * Returns "" for a single page or when paging is off.
     */
    public static String buildPageNavJson(SessionSettings settings, DbConnector db, QueryInfo info, String key) {
        String resultSetStr = "";

        computeTotals(settings, db, info, key);

        if (info.hasMore == true) {

            if (info.noPaging == false) {

                String sep = ",\"pagenation\":{";
                info.endRow = info.startRow + info.rowLimit;

                if (info.endRow > info.totalRecords)
                    info.endRow = info.totalRecords;

                resultSetStr += sep + ""
                        + "\"TotalRecords\":\"" + info.totalRecords + "\" "
                        + ",\"startRow\":\"" + (info.startRow + 1) + "\" "
                        + ",\"endRow\":\"" + info.endRow + "\"  "
                        + ",\"PageLimit\":\"" + info.rowLimit + "\" ";

                resultSetStr += "}";
            }
        }
        return resultSetStr;
    }

    /**
     * Two blank lines, a header, and one data row. The last page of 95 rows at 20 per page gives
     * 95,81,95,20.
     */
    public static String buildPageNavCsv(SessionSettings settings, DbConnector db, QueryInfo info, String key) {
        String resultSetStr = "";

        computeTotals(settings, db, info, key);

        if (info.hasMore == true) {

            if (info.noPaging == false) {

                info.endRow = info.startRow + info.rowLimit;

                if (info.endRow > info.totalRecords)
                    info.endRow = info.totalRecords;

                resultSetStr += "\n\nTotalRecords ,startRow,endRow,PageLimit";
                resultSetStr += "\n" + info.totalRecords + "" + ","
                        + (info.startRow + 1) + "" + ","
                        + info.endRow + "" + ","
                        + info.rowLimit + "";
            }
        }
        return resultSetStr;
    }

    /**
     * Returns the SessionSettings stored under the session attribute user. When the attribute is
     * missing, or the cast fails and is swallowed, a new SessionSettings is created and stored.
     * session must not be null.
     */
    public static SessionSettings getSessionUser(HttpSession session) {

        SessionSettings user = null;
        try {
            user = (SessionSettings) session.getAttribute("user");

        } catch (Exception e) {
        }
        if (user == null) {
            user = new SessionSettings();
            session.setAttribute("user", user);

        }
        return user;
    }

    /**
     * Returns the ID of a customers1 row whose name, mobile, email and address all match exactly.
     * Otherwise it inserts a row at the session location and returns the new ID as text. An
     * SQLException from the lookup also falls through to the insert.
     */
    public static String findOrCreateCustomer(HttpServletRequest request, StringBuilder out, SessionSettings settings,
            DbConnector db, String name,
            String address, String mobile, String email) {

        try {
            if (!true) {
                throw new SQLException();
            }
            // All four values go through sqlText because each sits inside a quoted SQL literal.
            ResultSetWrapper rsc = db.query(
                    "select `ID`"
                            + " from `customers1` where `Name`='" + sqlText(name) + "' and `Mobile`='" + sqlText(mobile)
                            + "'  and `Email`='" + sqlText(email) + "' and `Address`='" + sqlText(address) + "' limit 1");
            if (rsc.next()) {
                String customerID = rsc.getString("ID");
                rsc.refreshRows();
                return customerID;
            }
        } catch (SQLException e) {
        }

        db.executeUpdate("INSERT INTO `customers1` "
                + "set`ID`=NULL,"
                + "`LocationID`=" + settings.getLocationId()
                + " ,`Name`='" + sqlText(name) + "'"
                + " ,`Address`='" + sqlText(address) + "'"
                + " ,`Mobile`='" + sqlText(mobile) + "'"
                + " ,`Email`='" + sqlText(email) + "'"
                + " ,`DateTime`=UTC_TIMESTAMP()");
        // The new ID is read with fetchLastInsertId right after the insert, on the same
        // connection.
        int customerID = db.fetchLastInsertId();
        return customerID + "";
    }

    /**
     * Overwrites the four contact fields of customer customerID and returns true when
     * executeUpdate reports at least one row.
     */
    public static boolean updateCustomer(HttpServletRequest request, StringBuilder out, SessionSettings settings,
            DbConnector db, String customerID, String name,
            String address, String mobile, String email) {

        int rsc = db.executeUpdate(
                "update  `customers1` set"
                        + " `Name`='" + sqlText(name) + "'"
                        + " ,`Address`='" + sqlText(address) + "'"
                        + " ,`Mobile`='" + sqlText(mobile) + "'"
                        + " ,`Email`='" + sqlText(email) + "'"
                        + " where `ID`='" + sqlText(customerID) + "'");

        return rsc > 0;
    }

    /**
     * Escapes text for a single-quoted MySQL literal. Backslashes are doubled first, so the
     * escapes added later are not escaped again. A quote becomes two quotes and a NUL character
     * becomes \0. For example O'Neil becomes O''Neil. Null stays null.
     */
    private static String sqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''").replace("\0", "\\0");
    }

    /**
     * For a non-English locale listed in supportedLanguages, loads the whole lang table from the
     * admin database into translationCacheByHash, keyed by hashcode. Each value is the locale's
     * column, or the English text when that column is empty. An unsupported locale is reset to en
     * and nothing is loaded; English loads nothing.
     */
    public static void loadPrimaryLanguage(DbConnector db, SessionSettings settings) {
        if (settings.locale != null && !settings.locale.equalsIgnoreCase("en")) {

            boolean allowed = false;
            // The membership test also limits what can be placed in the query as a column name,
            // because the locale is inserted into the SQL text as one.
            for (String language : supportedLanguages) {
                if (language.equalsIgnoreCase(settings.locale)) {
                    allowed = true;
                    break;
                }
            }

            if (allowed) {

                // A fresh map is created before querying, so a failed query leaves an empty or
                // partly filled cache rather than the old one.
                settings.translationCacheByHash = new HashMap<>();
                try {
                    ResultSetWrapper lang = db.query("select `hashcode`,`en`,`" + settings.locale
                            + "` from `" + settings.adminDbName + "`.`lang`");
                    while (lang.next()) {
                        String translated = lang.getString("" + settings.locale);
                        if (translated == null || translated.isEmpty()) {
                            translated = lang.getString("en");
                        }
                        settings.translationCacheByHash.put(lang.getInt("hashcode"), translated);
                    }
                    lang.refreshRows();
                } catch (Exception e) {
                }

            } else {
                settings.locale = "en";
            }
        }
    }

    /**
     * The same steps as loadPrimaryLanguage, driven by language and filling translationCache.
     * loadSettings calls it whenever the language changes, so every change rebuilds the map from
     * scratch.
     */
    public static void loadSecondaryLanguage(DbConnector db, SessionSettings settings) {
        if (settings.language != null && !settings.language.equalsIgnoreCase("en")) {
            boolean allowed = false;
            for (String language : supportedLanguages) {
                if (language.equalsIgnoreCase(settings.language)) {
                    allowed = true;
                    break;
                }
            }

            if (allowed) {
                settings.translationCache = new HashMap<>();
                try {
                    ResultSetWrapper lang = db.query("select `hashcode`,`en`,`" + settings.language
                            + "` from `" + settings.adminDbName + "`.`lang`");
                    while (lang.next()) {
                        String translated = lang.getString("" + settings.language);
                        if (translated == null || translated.isEmpty()) {
                            translated = lang.getString("en");
                        }
                        settings.translationCache.put(lang.getInt("hashcode"), translated);
                    }
                    lang.refreshRows();
                } catch (Exception e) {
                }

            } else {
                // An unsupported language falls back to en, so later requests stop retrying it.
                settings.language = "en";
            }
        }
    }

    /**
     * Builds the user's menu as nested JSON, menu label to group label to a list of items, from
     * four sources in turn: permitted modules, the user's custom reports, shared custom modules,
     * then fixed administration and help entries. Any exception stops the build and is logged with
     * the last SQL, and whatever was added so far is returned.
     */
    public static JSONObject buildMenuJson(DbConnector db, SessionSettings settings) {

        JSONObject root = new JSONObject();

        String sql = "";
        try {

            // menuColumns supplies the column list and joins. The access list keeps only modules
            // whose IDs are in getAccessCsv.
            sql = "SELECT " + DefaultReport.menuColumns(settings.adminDbName) + "" +

                    " and  `modules`.`ID` in (" +
                    settings.getAccessCsv() + ")" +

                    " order by `modulemenu`.`ID` ASC ,`GroupDisplayOrder` asc ,`GroupLabel` asc ,`DisplayOrder` asc"
                    + ", `URL` asc,`Label` asc "
                    + " ,`modules_sub`.`ID` asc";

            // Only a URL equal to the one on the previous row is skipped. The same URL further
            // down, after a different one, is added again.
            String lastUrl = "";

            ResultSetWrapper result = db.query(sql);
            while (result.next()) {
                if (equalsIgnoreCaseSafe(lastUrl, result.getString("URL"))) {
                    continue;
                }
                lastUrl = result.getString("URL");

                String ID = result.getString("URL");
                addMenuItem(root, result.getString("Label"), ID,
                        result.getString("SMID"), nullToEmptyAlt(result.getString("Title")),
                        nullToEmptyAlt(result.getString("Target")), result.getString("Icon"),
                        result.getString("AllowMultiple"),
                        result.getString("GroupLabel"), result.getString("GroupIcon"),
                        result.getString("GroupMenuLabel"), result.getString("MenuIcon"));
            }

            result.resetCursor();

            // Custom reports come from customquery, with Mode 0 and the row's own DS and module
            // path, and customquery_m, with Mode 1, DS -1 and the fixed DataQueryBaseM path. Both
            // are limited to this user.
            String sqlc = "SELECT "
                    + " 'Custom Reports' as `GroupMenuLabel`, 'fa fa-book' as `MenuIcon`,"
                    + " '' as `GroupLabel`, 'fa fa-table' as `GroupIcon`, 0 as `AllowMultiple`, 'fa fa-table' as `Icon`,"
                    + " '' as `Target`, `Description`"
                    + " as `Title`, concat('CQ_',`Type`,'_',`ID`) as `SMID`, LEFT"
                    + "(`Description`,30) as `Label`, 0 as `Mode`,`DS`"
                    + "      ,`ID`,`Type`,`ModulePath`"
                    + " FROM `customquery` WHERE   `UID`=" + settings.getUserId() + " "
                    + "union SELECT "
                    + " 'Custom Reports' as `GroupMenuLabel`, 'fa fa-book' as `MenuIcon`,"
                    + " '' as `GroupLabel`, 'fa fa-table' as `GroupIcon`, 0 as `AllowMultiple`, 'fa fa-table' as `Icon`,"
                    + " '' as `Target`, `Description`"
                    + " as `Title`, concat('CQ_',`Type`,'_',`ID`) as `SMID`, LEFT"
                    + "(`Description`,30) as `Label`, 1 as `Mode`,'-1' as `DS`"
                    + ",`ID`,`Type`,'DataQueryBaseM' as `ModulePath`"
                    + " FROM `customquery_m` WHERE   `UID`=" + settings.getUserId() + "";
            result = db.query(sqlc);

            while (result.next()) {
                // The URL is ModulePath, then & when DS is 0 or ? otherwise, then
                // runnow=1&qid<Mode>=<ID>. A Mode 1 query with ID 7 gives
                // DataQueryBaseM?runnow=1&qid1=7.
                String url = result.getString("ModulePath")
                        + (result.getInt("DS") == 0 ? "&" : "?")
                        + "runnow=1&qid" + result.getString("Mode") + "=" + result.getString("ID");
                addMenuItem(root, result.getString("Label"),
                        url, result.getString("SMID"), nullToEmptyAlt(result.getString("Title")),
                        nullToEmptyAlt(result.getString("Target")), result.getString("Icon"),
                        result.getString("AllowMultiple"),
                        result.getString("GroupLabel"), result.getString("GroupIcon"),
                        result.getString("GroupMenuLabel"), result.getString("MenuIcon"));
            }

            result.refreshRows();

            // load custom Modules
            if (settings.isAccessAllowed(44) || settings.isAccessAllowed(55)) {
                int viewRecords = settings.isAccessAllowed(44) ? 1 : 0;
                int newRecords = settings.isAccessAllowed(55) ? 1 : 0;

                String shCustomDb = "SELECT `ID`,'Custom Modules' as `GroupMenuLabel`, 'fa fa-database' as `MenuIcon`,"
                        + " LEFT(`Description`,30) as `GroupLabel`, 'fa fa-table' as `GroupIcon`, 0"
                        + " as `AllowMultiple`, 'fa fa-table' as `Icon`, '' as `Target`, `Description`"
                        + " as `Title`, concat('SD_',`ID`) as `SMID`, LEFT"
                        + "(`Description`,30) as `Label`"
                        + " FROM `shareddatabase` where  1 >0" + " and (`LocationID`=" + settings.getLocationId()
                        + " OR `LocationID`=0)";
                // A shared database is visible at the user's location or location 0, and then to
                // everyone when UserIDS is null or to users in its comma list. Wrapping both sides
                // in commas makes user 7 match ",3,7," but not ",17,".
                String shCustomDb1 = shCustomDb
                        + " and (`UserIDS` is null or concat(',',`UserIDS`,',') like '%," + settings.getUserId()
                        + ",%' )";
                result = db.query(shCustomDb1);

                while (result.next()) {

                    String url = "CustomModule_Records.jsp?TableID=" + result.getString("ID");
                    String url2 = "CustomModule_Records.jsp?action2=1&TableID=" + result.getString("ID");

                    if (viewRecords == 1) {
                        addMenuItem(root, "View Records", url,
                                result.getString("SMID"), nullToEmptyAlt(result.getString("Title")),
                                nullToEmptyAlt(result.getString("Target")), "fa fa-table",
                                result.getString("AllowMultiple"),
                                result.getString("GroupLabel"), result.getString("GroupIcon"),
                                result.getString("GroupMenuLabel"), result.getString("MenuIcon"));
                    }

                    if (newRecords == 1) {
                        addMenuItem(root, "Add Record", url2,
                                result.getString("SMID"), nullToEmptyAlt(result.getString("Title")),
                                nullToEmptyAlt(result.getString("Target")), "fa fa-plus-square",
                                result.getString("AllowMultiple"),
                                result.getString("GroupLabel"), result.getString("GroupIcon"),
                                result.getString("GroupMenuLabel"), result.getString("MenuIcon"));

                    }
                }
                result.resetCursor();
            }
            // end load custom Modules

            if (settings.getUserId() == 1) {

                if (isWeb && settings.customerType == 1) {
                    addMenuItem(root, "License Details", "OnlineLicenseDetails", "", "", "", "", "0",
                            "Software License", "", "Administration", "fa fa-ticket");
                }

                addMenuItem(root, "Export Database", "OnlineDatabaseExport", "", "Export entire database",
                        "",
                        "fa fa-download", "0",
                        "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
                if (isWeb) {
                    addMenuItem(root, "Download Database", "OnlineDatabaseDownload", "", "Download entire database for offline use/backup",
                            "",
                            "fa fa-cloud-download", "0",
                            "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
                }
                if (settings.customerType == 1) {

                    addMenuItem(root, "Manage API Access", "ManAcessAPI", "", "Manage API Access Keys and Tokens",
                            "",
                            "fa fa-code", "0",
                            "General Configuration", "", "Administration", "fa fa-ticket");

                    addMenuItem(root, "View API Token Usage Log", "AccessAPIUsageLogView", "", "",
                            "",
                            "fa fa-archive", "0",
                            "General Configuration", "", "Administration", "fa fa-ticket");
                }

                addMenuItem(root, "Reset Database", "OnlineDatabaseReset", "", "Reset entire database deleting all transactions",
                        "",
                        "fa fa-gears", "0",
                        "Super-Admin Tasks", "", "Administration", "fa fa-ticket");

                addMenuItem(root, "Zero All " + settings.getCustomerLabel() + " Balances",
                        "OnlineDatabaseZeroCustomers", "", "Zero all " + settings.getCustomerLabel()
                                + " Balances using credit/dedit "
                                + settings.getFundNoteLabel(),
                        "",
                        "fa fa-gears", "0",
                        "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
                if (settings.customerType == 1) {
                    addMenuItem(root, "Disable Duplicate " + settings.getCustomerLabel() + " Records",
                            "OnlineDatabaseCleanCustomers", "",
                            "Disable Duplicate " + settings.getCustomerLabel()
                                    + " Records based on Mobilenumber,Email,"
                                    + settings.getCompanyNameLabel(),
                            "",
                            "fa fa-gears", "0",
                            "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
                }

                addMenuItem(root, "Zero All Bank Account Balances",

                        "OnlineDatabaseZeroBanks", "", "Zero all Bank Balances using Widthrawal/Cash-Lodgment "
                                + "",
                        "",
                        "fa fa-gears", "0",
                        "Super-Admin Tasks", "", "Administration", "fa fa-ticket");

                addMenuItem(root, "Zero All " + settings.getSupplierLabel() + " Balances",

                        "OnlineDatabaseZeroSuppliers", "", "Zero all " + settings.getSupplierLabel()
                                + " Balances using credit/dedit "
                                + settings.getFundNoteLabel(),
                        "",
                        "fa fa-gears", "0",
                        "Super-Admin Tasks", "", "Administration", "fa fa-ticket");

                addMenuItem(root, "Zero All Stock Balances",

                        "OnlineDatabaseZeroStocks", "", "Zero all Stock Balances using stock adjustments",
                        "",
                        "fa fa-gears", "0",
                        "Super-Admin Tasks", "", "Administration", "fa fa-ticket");

                addMenuItem(root, "Zero All " + settings.getMaterialLabel() + "-Stock Balances",

                        "OnlineDatabaseZeroStocksRawm", "", "Zero all " + settings.getMaterialLabel()
                                + "-Stock Balances using "
                                + settings.getMaterialLabel() + "-Usage",
                        "",
                        "fa fa-gears", "0",
                        "Super-Admin Tasks", "", "Administration", "fa fa-ticket");

            }

            // Stock import entries need user 1 plus products enabled or raw materials in use, and
            // go under the matching inventory menus.
            if (settings.getUserId() == 1 && settings.getProductType() > 0) {
                addMenuItem(root, settings.getProductLabel() + "-Stock Importation",

                        "FreshProductStockImport", "", "" + settings.getProductLabel()
                                + "-Stock Mass Registration/Intake",
                        "",
                        "fa fa-download", "0",
                        "", "", "<span class=\"ProductLabel\" />" + " Inventory",
                        "fa fa-building");

            }

            if (settings.getUserId() == 1 && settings.getUseRawMaterials() == 1) {
                addMenuItem(root, settings.getMaterialLabel() + "-Stock Importation",

                        "FreshMaterialStockImport", "", "" + settings.getMaterialLabel()
                                + "-Stock Mass Registration/Intake",
                        "",
                        "fa fa-download", "0",
                        "", "", "<span class=\"MaterialLabel\" />" + " Inventory", "fa fa-bitbucket");
            }

            addMenuItem(root, "Help/Knowledge Base",
                    "https://" + settings.appUrl + "/help", "", "",
                    "_blank", "",
                    "0",
                    "", "fa fa-support", "Help/Support", "fa fa-support");

            // On web deployments support is an in-app page. Otherwise it is a contact URL on
            // appUrl that carries the app name, company, user's full name, email and mobile as
            // query text.
            addMenuItem(root, "Online Support",
                    isWeb ? "OnlineSupport"
                            : "https://" + settings.appUrl + "/contact?subject=" + settings.appName
                                    + " SUPPORT&org=" + settings.getCompanyName() + " ("
                                    + settings.getFullName() + ")"
                                    + "&email=" + settings.getEmail() + "&mobile=" + settings.getMobileNumber()
                                    + "",
                    "", "",
                    "_blank", "",
                    "0",
                    "", "fa fa-support", "Help/Support", "fa fa-support");

        } catch (Exception e) {
            logError(settings, (Object) (e.getMessage() + "SQL:" + db.getLastQuery()));
        }

        return root;

    }

    /**
     * Adds one item under root[groupMenuLabel][groupLabel], creating the menu object and the group
     * array on first use, so items with the same labels collect in one array in insertion order.
     * An empty group label becomes "-" and empty icons become fa fa-link. groupLabel, icon,
     * groupIcon and groupMenuIcon must not be null, because isEmpty is called on them.
     */
    public static void addMenuItem(JSONObject root, String label, String url,
            String ID, String title, String target, String icon,
            String allowMultiple,
            String groupLabel, String groupIcon, String groupMenuLabel,
            String groupMenuIcon) {

        if (groupLabel.isEmpty()) {
            groupLabel = "-";
        }

        if (icon.isEmpty()) {
            icon = "fa fa-link";
        }

        if (groupIcon.isEmpty()) {
            groupIcon = "fa fa-link";
        }

        if (groupMenuIcon.isEmpty()) {
            groupMenuIcon = "fa fa-link";
        }

        JSONObject groupMenuObj;
        if (root.has(groupMenuLabel)) {
            groupMenuObj = (JSONObject) root.get(groupMenuLabel);
        } else {
            groupMenuObj = new JSONObject();
            root.put(groupMenuLabel, groupMenuObj);
        }

        JSONArray groupArr;
        if (groupMenuObj.has(groupLabel)) {
            groupArr = (JSONArray) groupMenuObj.get(groupLabel);
        } else {
            groupArr = new JSONArray();
            groupMenuObj.put(groupLabel, groupArr);
        }

        JSONObject item = new JSONObject();
        item.put("Label", label);
        item.put("URL", url);
        item.put("ID", ID);
        item.put("Title", title);
        item.put("Target", target);
        item.put("Icon", icon);
        item.put("AllowMultiple", allowMultiple);
        item.put("MenuIcon", groupMenuIcon);
        item.put("GroupIcon", groupIcon);
        groupArr.put(item);
    }

    /**
     * Returns 0 unless the CurrencyOption parameter is present, in which case its integer value is
     * returned.
     */
    public static int getCurrencyOption(HttpServletRequest request) {

        int currencyOption = 0;
        if (isNotNullString(getRequestValue(request, "CurrencyOption"))) {
            currencyOption = getIntParam(request, "CurrencyOption");
        }
        return currencyOption;
    }

    /**
     * Option 1 returns *`ToGCRate`, to be appended to an amount column such as
     * `Amount`*`ToGCRate`, the same product the priced stock query labels as the global price.
     * Option 0 and every other value return "", so amounts stay as transacted.
     */
    public static String currencySelectSql(int currencyOption) {
        String sql = "";

        switch (currencyOption) {
            case 0: {
                sql = "";
                break;
            }
            case 1: {
                sql = "*`ToGCRate`";
                break;
            }
        }

        return sql;
    }

    /**
     * Single-currency setups get a hidden CurrencyOption of 1. Multi-currency setups get a select
     * defaulting to 0, All Transacted Currencies, followed by writeCurrencyOptions.
     */
    public static void appendCurrencySelector(
            StringBuilder output,
            SessionSettings settings,
            String suffix) {

        if (!settings.isMultiCurrency()) {
            // hidden field with selected currency only

            appendHtml(output, "<input type='hidden' name='CurrencyOption' value='1' />");
        } else {

            appendCurrencySelectBox(output, settings, translate(settings, "Currency Option"),
                    "<select class=\"form-control\" name=\"CurrencyOption\">" +
                            "<option value=\"0\" selected>" + translate(
                                    settings,
                                    "All Transacted Currencies")
                            +
                            "</option>" +
                            "<option value=\"1\" >" + translate(
                                    settings,
                                    "Global Currency") +
                            "</option>" +
                            "</select>");

            writeCurrencyOptions(output, settings, suffix);
        }
    }

    /**
     * Same as appendCurrencySelector but without the writeCurrencyOptions part.
     */
    public static void appendCurrencySelectorOnly(
            StringBuilder output,
            SessionSettings settings,
            String suffix) {

        if (!settings.isMultiCurrency()) {
            // hidden field with selected currency only

            appendHtml(output, "<input type='hidden' name='CurrencyOption' value='1' />");
        } else {

            appendCurrencySelectBox(output, settings, translate(settings, "Currency Option"),
                    "<select class=\"form-control\" name=\"CurrencyOption\">" +
                            "<option value=\"0\" selected>" + translate(
                                    settings,
                                    "All Transacted Currencies")
                            +
                            "</option>" +
                            "<option value=\"1\" >" + translate(
                                    settings,
                                    "Global Currency") +
                            "</option>" +
                            "</select>");
        }
    }

    /**
     * Always writes a hidden CurrencyOption of 1, whatever the currency setup.
     */
    public static void appendHiddenCurrency(
            StringBuilder output,
            SessionSettings settings,
            String suffix) {
        if (!settings.isMultiCurrency()) {
            // hidden field with selected currency only
            appendHtml(output, "<input type='hidden' name='CurrencyOption' value='1' />");
        } else {

            appendHtml(output, "<input type='hidden' name='CurrencyOption' value='1' />");
        }
    }

    public static void appendCurrencyBlock(
            StringBuilder output,
            SessionSettings settings,
            String suffix) {

        // Forwards to appendCurrencyAll.
        appendCurrencyAll(output, settings, suffix);
    }

    public static void appendCurrencyAll(
            StringBuilder output,
            SessionSettings settings,
            String suffix) {
        // The currency label comes first, then the hidden CurrencyOption.
        appendCurrencyLabel(output, settings, suffix);

        appendHiddenCurrency(output, settings, suffix);
    }

    public static void appendCurrencyLabel(
            StringBuilder output,
            SessionSettings settings,
            String suffix) {

        // A span holding a hidden Currency input with the session currency id and its symbol, name
        // and word as attributes, with togcrate fixed at 1. suffix prefixes both element ids so
        // that several can share a page.
        appendHtml(
                output,
                "<span id=\"" + suffix + "CurrencyLabel\"><input type=\"hidden\" id=\"" + suffix
                        + "CurrencyID\" name=\"Currency\" "
                        + "togcrate='1' "
                        + "valuesymbol=\"" + settings.getCurrencyHtmlEntity() + "\" "
                        + "valuename=\"" + settings.getCurrencyName() + "\" "
                        + "valueword=\"" + settings.getCurrencyWord() + "\" "
                        + " value=\"" + settings.getCurrency() + "\" /> </span>");
    }

    /**
     * Starts from the stored rate for fromCurrency. A user with access 39 may override it by
     * posting ToGCRate<id>, for example ToGCRate3=1.25. A zero, negative or missing value keeps
     * the stored rate.
     */
    public static float getToGcRate(HttpServletRequest request, SessionSettings settings,
            int fromCurrency) {
        // conversion rate
        float fxrate = settings.getCurrencyRate(fromCurrency);

        // if can change rate
        if (settings.isAccessAllowed(39)) {

            float fc = getFloatValue(request, "ToGCRate" + fromCurrency);
            if (fc > 0) {
                fxrate = fc;
            }
        }

        return fxrate;
    }

    public static void appendAmountField(
            StringBuilder output,
            SessionSettings settings,
            String suffix) {

        // Amount field in the session's display currency at its stored rate, without updating the
        // global rate.
        writeRateField(output, settings, suffix,
                settings.displayCurrency,
                settings.getCurrencyRate(settings.displayCurrency), false,
                null);

    }

    public static void appendAmountFieldNamed(
            StringBuilder output,
            SessionSettings settings,
            String suffix,
            String suffix2) {

        // As appendAmountField, with suffix2 as the extra name argument of writeRateField.
        writeRateField(output, settings, suffix, settings.displayCurrency, settings.getCurrencyRate(settings.displayCurrency), false,
                suffix2);

    }

    public static void appendAmountFieldAt(
            StringBuilder output,
            SessionSettings settings,
            String suffix,
            int currencyID) {

        // Amount field for a given currency at that currency's stored rate.
        writeRateField(output, settings, suffix, currencyID, settings.getCurrencyRate(currencyID), false, null);

    }

    public static void appendAmountFieldRate(
            StringBuilder output,
            SessionSettings settings,
            String suffix,
            int currencyID,
            float value) {

        // Amount field with a rate given by the caller instead of the stored one.
        writeRateField(output, settings, suffix, currencyID, value, false, null);

    }

    public static void appendAmountFieldFlag(
            StringBuilder output,
            SessionSettings settings,
            String suffix,
            int currencyID,
            float value,
            boolean updateToGC) {

        // As appendAmountFieldRate, also passing updateToGC on to writeRateField.
        writeRateField(output, settings, suffix, currencyID, value, updateToGC, null);

    }



  public static void renderCustomFields(int indexOption, ResultSetWrapper rst, HttpServletRequest request, StringBuilder buffer, SessionSettings sessionSettings, DbConnector db) {
    // The custom fields of the session's picker table.
    String table = sessionSettings.getPickerTable();
    renderCustomFieldsForTable(table, indexOption, rst, request, buffer, sessionSettings, db);
  }

  /**
   * Writes the client-defined extra fields of a table, read from <table>_cust_fields in
   * DisplayOrder. indexOption picks the form: 3 a read-only table of values from rst, 0 an edit
   * form filled from rst, 1 a blank create form, 11 the same limited to ShowQuickForm fields, and
   * 2 search inputs for ShowSearch fields. Other values write nothing. Each field's DataType picks
   * its widget, and unknown types fall back to plain text.
   */
  public static void renderCustomFieldsForTable(String table, int indexOption, ResultSetWrapper rst, HttpServletRequest request, StringBuilder buffer, SessionSettings sessionSettings, DbConnector db) {
    switch (indexOption) {
      case 3: {
        String sql = "SELECT * FROM `" + table + "_cust_fields` order by `DisplayOrder` asc";
        int val = 0;
        ResultSetWrapper crst = db.query(sql);
        while (crst.next()) {
          String type = crst.getString("DataType");

          if (val == 1) {
            val = 0;
          } else {
            val = 1;
          }

          appendString(buffer, "<tr><td>" + htmlText(crst.getString("FieldLabel")) + ": </td>" + "<td>");

          // Values are read from rst by each field's own column name, so rst must contain every
          // custom column of the table.
          String fieldValue = nullToEmptyAlt(rst.getString(crst.getString("FieldName")));
          if (type.equalsIgnoreCase("DATE")) {
            // DATE, TIME and DATETIME values are formatted in the session's time zone offset and
            // date format.
            appendString(buffer, formatDateValid(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), fieldValue));
          } else if (type.equalsIgnoreCase("TIME")) {
            appendString(buffer, formatTimeTo12h(sessionSettings.timeZoneOffset, fieldValue));
          } else if (type.equalsIgnoreCase("DATETIME")) {
            appendString(buffer, formatDatePatternValue(sessionSettings.timeZoneOffset, sessionSettings.getDateFormat(), fieldValue));
          } else if (type.equalsIgnoreCase("BOOL")) {
            // BOOL shows a check when the stored integer is 1 and a cross for anything else.
            if (rst.getInt(crst.getString("FieldName")) == 1) {
              appendString(buffer, "<i class=\"taskicon fa fa-check \" />");
            } else {
              appendString(buffer, "<i class=\"taskicon fa fa-times-circle \" />");
            }
          } else if (type.equalsIgnoreCase("THREESTATES")) {
            // THREESTATES shows completed for 1, not yet for -1 and in progress for any other
            // value.
            if (rst.getInt(crst.getString("FieldName")) == 1) {
              appendString(buffer, "<i class=\"taskicon green fa fa-check \" title=\"Completed\"/>");
            } else if (rst.getInt(crst.getString("FieldName")) == -1) {
              appendString(buffer, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Not Yet\"/>");
            } else {
              appendString(buffer, "<i class=\"taskicon fa fa-gears \" title=\"In Progress\"/>");
            }
          } else if (type.equalsIgnoreCase("PICTURE")) {
            // Pictures load from res/img/items with the escaped file name.
            appendString(buffer, "<img  class=\"img-squared DisplayImage\" src=\"res/img/items/" + htmlText(fieldValue) + "\"  alt=\"\"  /> ");

          } else if (type.equalsIgnoreCase("CHECKLIST")) {
            // CHECKLIST stores the indexes of the chosen options. With options Red,Green,Blue and
            // a stored ",0,2,", trimming gives "0,2" and the display is "Red ,Blue".
            String[] options = crst.getString("ListValues").split(",");
            String[] values2 = trimChar(fieldValue, ',').split(",");
            String exp2 = "";
            for (int i = 0; i < options.length; i++) {
              if (indexOfObject(i + "", values2)) {
                if (exp2.isEmpty()) {
                  exp2 = options[i];
                } else {
                  exp2 += " ," + options[i];
                }
              }
            }
            appendString(buffer, htmlText(exp2));
          } else {
            appendString(buffer, htmlText(fieldValue));
          }


          appendString(buffer, "</td></tr>");

        }
        break;
      }
      case 0: {
        String sql = "SELECT * FROM `" + table + "_cust_fields`  order by `DisplayOrder` asc";
        int val = 0;
        ResultSetWrapper crst = db.query(sql);
        while (crst.next()) {
          val++;
          String type = crst.getString("DataType");
          if (type.equalsIgnoreCase("DATE")) {
            String value = rst.getString(crst.getString("FieldName"));
            // A blank date becomes -1, the same value the blank create form passes to the date
            // writers.
            if (isBlank(value)) {
              value = "-1";
            }
            appendDateField(buffer, sessionSettings, crst.getString("FieldName"), convertDateZoneUtc(sessionSettings.timeZoneOffset, value, ""), "", crst.getString("FieldLabel"));

          } else if (type.equalsIgnoreCase("TIME")) {
            String value = rst.getString(crst.getString("FieldName"));
            if (isBlank(value)) {
              value = "-1";
            }
            appendTimeField(buffer, sessionSettings, crst.getString("FieldName"), formatTimeStr(sessionSettings.timeZoneOffset, value), crst.getString("FieldLabel"), false);

          } else if (type.equalsIgnoreCase("DATETIME")) {
            String value = rst.getString(crst.getString("FieldName"));
            if (isBlank(value)) {
              value = "-1";
            }
            appendDateTimeField(buffer, sessionSettings, crst.getString("FieldName"), parseDateTimeLocal(sessionSettings.timeZoneOffset, value), crst.getString("FieldLabel"), false);
          } else if (type.equalsIgnoreCase("BOOL")) {
            // BOOL is a Yes/No radio pair, with the stored 1 or 0 checked.
            appendLabeledRow(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")), ""
                    + "<input  name=\"" + crst.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"1\" " + (rst.getInt(crst.getString("FieldName")) == 1 ? "checked" : "") + "/>Yes "
                    + "&nbsp&nbsp&nbsp&nbsp <input  name=\"" + crst.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"0\" " + (rst.getInt(crst.getString("FieldName")) == 0 ? "checked" : "") + "/>No ");
          } else if (type.equalsIgnoreCase("THREESTATES")) {
            appendLabeledRow(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")), ""
                    + "<input  name=\"" + crst.getString("FieldName") + "\" rbig=\"1\" type=\"radio\" value=\"-1\" " + (rst.getInt(crst.getString("FieldName")) == -1 ? "checked" : "") + "/>NOT-YET"
                    + " &nbsp&nbsp&nbsp&nbsp <input  name=\"" + crst.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"0\" " + (rst.getInt(crst.getString("FieldName")) == 0 ? "checked" : "") + "/>IN-PROGRESS"
                    + " &nbsp&nbsp&nbsp&nbsp <input  name=\"" + crst.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"1\" " + (rst.getInt(crst.getString("FieldName")) == 1 ? "checked" : "") + "/>COMPLETED ");
          } else if (type.equalsIgnoreCase("LIST")) {
            String[] options = crst.getString("ListValues").split(",");
            openFormGroup(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")));
            appendString(buffer, "<select class=\"select2 form-control\"  name=\"" + crst.getString("FieldName") + "\" >");
            for (String option : options) {
              option = option.trim();

              // The option equal to the stored value, ignoring case, is selected; options are
              // trimmed before comparing.
              appendString(buffer, "<option value='" + htmlText(option) + "' " + (rst.getString(crst.getString("FieldName")).equalsIgnoreCase(option) ? "selected" : "") + ">" + htmlText(option) + "</option>");

            }
            appendString(buffer, "</select>");
            closeFormGroup(buffer, sessionSettings);
          } else if (type.equalsIgnoreCase("CHECKLIST")) {
            String[] options = crst.getString("ListValues").split(",");
            openFormGroup(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")));

            String value = rst.getString(crst.getString("FieldName"));
            String[] values2 = trimChar(value, ',').split(",");
            // An empty stored value is replaced with a single comma, so that unticking an entry
            // always has a leading comma to match.
            if (value.isEmpty()) {
              value = ",";
            }
            appendString(buffer, "<input type=\"hidden\" value=\"" + htmlText(value) + "\" name=\"" + crst.getString("FieldName") + "\" id=\""
                    + crst.getString("FieldName") + "_edit_input\" " + "/>");

            for (int i = 0; i < options.length; i++) {
              // Ticking appends "i," to the hidden input and unticking replaces ",i," with ",".
              // Starting from ",", ticking 1 and then 2 gives ",1,2,", and unticking 1 then gives
              // ",2,".
              appendString(buffer, "<input cbig=\"1\" type=\"checkbox\" value='" + i + ",'" + ((indexOfObject(i + "", values2)) ? "checked" : "") + " onchange=\"if(this.checked) $$('"
                      + crst.getString("FieldName") + "_edit_input').value+=this.value; else $$('" + crst.getString("FieldName") + "_edit_input').value=$$$('" + crst.getString("FieldName")
                      + "_edit_input').replace(','+this.value,','); \"" + " />" + " <label class=\"control-label2\">" + htmlText(options[i]) + "</label><br/>");

            }
            closeFormGroup(buffer, sessionSettings);
          } else if (type.equalsIgnoreCase("TEXT")) {
            String value = nullToEmptyAlt(rst.getString(crst.getString("FieldName")));
            appendTextArea(buffer, sessionSettings, crst.getString("FieldName"), value, translateLabel(sessionSettings, crst.getString("FieldLabel")), null, false, "rows", "2");
          } else if (type.equalsIgnoreCase("INT")) {
            String value = nullToEmptyAlt(rst.getString(crst.getString("FieldName")));
            appendIntField(buffer, sessionSettings, crst.getString("FieldName"), value, crst.getString("FieldLabel"));
          } else if (type.equalsIgnoreCase("REAL") || type.equalsIgnoreCase("DECIMAL")) {
            String value = nullToEmptyAlt(rst.getString(crst.getString("FieldName")));
            appendDecimalField(buffer, sessionSettings, crst.getString("FieldName"), value, crst.getString("FieldLabel"));
          } else if (type.equalsIgnoreCase("EMAIL")) {
            String value = nullToEmptyAlt(rst.getString(crst.getString("FieldName")));
            appendEmailField(buffer, sessionSettings, crst.getString("FieldName"), value, crst.getString("FieldLabel"));
          } else if (type.equalsIgnoreCase("MOBILE")) {
            String value = nullToEmptyAlt(rst.getString(crst.getString("FieldName")));
            appendMobileField(buffer, sessionSettings, crst.getString("FieldName"), value, crst.getString("FieldLabel"));
          } else if (type.equalsIgnoreCase("PICTURE")) {
            String value = nullToEmptyAlt(rst.getString(crst.getString("FieldName")));
            // The picture picker shows a preview only when a file name is stored.
            appendPopupPicker(buffer, sessionSettings, "imagepicker", crst.getString("FieldName"), value, crst.getString("FieldLabel"), true, false, "<div class=' text-center bordered'><img src='" + (isNotBlank(value) ? "res/img/items/" + htmlText(value) : "") + "' class='img-squared ThumbImage'/></div>");

          } else {
            String value = nullToEmptyAlt(rst.getString(crst.getString("FieldName")));
            // Any other type becomes a text field whose length comes from the field definition.
            appendTextField(buffer, sessionSettings, crst.getString("FieldName"), value, crst.getString("FieldLabel"), crst.getInt("Length"));

          }

        }
        break;
      }
      case 1:
      case 11: { // 11 is for quick create form with option of only showing relevant fields
        String sql = "SELECT * FROM `" + table + "_cust_fields` ";

        if (indexOption == 11) {
          // Only fields flagged ShowQuickForm are listed for the quick form.
          sql += " where `ShowQuickForm`=1 ";
        }

        sql += " order by `DisplayOrder` asc";

        int val = 0;
        ResultSetWrapper crst = db.query(sql);
        while (crst.next()) {
          val++;
          String type = crst.getString("DataType");
          if (type.equalsIgnoreCase("DATE")) {
            // The blank form passes -1 to every date writer, BOOL starts on No, and THREESTATES
            // starts on NOT-YET.
            appendDateField(buffer, sessionSettings, crst.getString("FieldName"), "-1", "", crst.getString("FieldLabel"));
          } else if (type.equalsIgnoreCase("TIME")) {
            appendTimeField(buffer, sessionSettings, crst.getString("FieldName"), "-1", crst.getString("FieldLabel"), false);
          } else if (type.equalsIgnoreCase("DATETIME")) {
            appendDateTimeField(buffer, sessionSettings, crst.getString("FieldName"), "-1", crst.getString("FieldLabel"), false);
          } else if (type.equalsIgnoreCase("BOOL")) {
            appendLabeledRow(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")), ""
                + "<input  name=\"" + crst.getString("FieldName") + "\" rbig=\"1\" type=\"radio\" value=\"1\"/>Yes "
                + "&nbsp&nbsp&nbsp&nbsp <input  name=\"" + crst.getString("FieldName") + "\" rbig=\"1\" type=\"radio\" checked value=\"0\"/>No");
          } else if (type.equalsIgnoreCase("THREESTATES")) {
            appendLabeledRow(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")), ""
                + "<input  name=\"" + crst.getString("FieldName") + "\" rbig=\"1\" type=\"radio\" checked value=\"-1\"/>NOT-YET"
                + " &nbsp&nbsp&nbsp&nbsp <input  name=\"" + crst.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"0\"/>IN-PROGRESS"
                + " &nbsp&nbsp&nbsp&nbsp <input  name=\"" + crst.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"1\"/>COMPLETED");
          } else if (type.equalsIgnoreCase("LIST")) {
            String[] options = crst.getString("ListValues").split(",");
            openFormGroup(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")));
            appendString(buffer, "<select   name=\"" + crst.getString("FieldName") + "\" class=\"form-control\">");
            for (String option : options) {
              option = option.trim();

              appendString(buffer, "<option value='" + htmlText(option) + "'>" + htmlText(option) + "</option>");

            }
            appendString(buffer, "</select>");
            closeFormGroup(buffer, sessionSettings);
          } else if (type.equalsIgnoreCase("CHECKLIST")) {
            String[] options = crst.getString("ListValues").split(",");
            openFormGroup(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")));

            // The hidden input starts with no value, so the first tick makes it "i,".
            appendString(buffer, "<input type=\"hidden\"  name=\"" + crst.getString("FieldName") + "\" id=\"" + crst.getString("FieldName") + "_edit_input\" " + "/>");

            for (int i = 0; i < options.length; i++) {
              appendString(buffer, "<input cbig=\"1\" type=\"checkbox\" value='" + i + ",'" + " onchange=\"if(this.checked) $$('"
                      + crst.getString("FieldName") + "_edit_input').value+=this.value; else $$('" + crst.getString("FieldName") + "_edit_input').value=$$$('" + crst.getString("FieldName")
                      + "_edit_input').replace(','+this.value,','); \"" + " />" + " <label class=\"control-label2\">" + htmlText(options[i]) + "</label><br/>");

            }
            closeFormGroup(buffer, sessionSettings);
          } else if (type.equalsIgnoreCase("TEXT")) {
            appendTextArea(buffer, sessionSettings, crst.getString("FieldName"), "", translateLabel(sessionSettings, crst.getString("FieldLabel")), null, false, "rows", "2");
          } else if (type.equalsIgnoreCase("INT")) {
            appendIntField(buffer, sessionSettings, crst.getString("FieldName"), "", crst.getString("FieldLabel"));
          } else if (type.equalsIgnoreCase("REAL") || type.equalsIgnoreCase("DECIMAL")) {
            appendDecimalField(buffer, sessionSettings, crst.getString("FieldName"), "", crst.getString("FieldLabel"));
          } else if (type.equalsIgnoreCase("EMAIL")) {
            appendEmailField(buffer, sessionSettings, crst.getString("FieldName"), "", crst.getString("FieldLabel"));
          } else if (type.equalsIgnoreCase("MOBILE")) {
            appendMobileField(buffer, sessionSettings, crst.getString("FieldName"), "", crst.getString("FieldLabel"));
          } else if (type.equalsIgnoreCase("PICTURE")) {
            appendPickerInput(buffer, sessionSettings, "imagepicker", crst.getString("FieldName"), crst.getString("FieldLabel"));
          } else {
            appendTextField(buffer, sessionSettings, crst.getString("FieldName"), "", crst.getString("FieldLabel"), crst.getInt("Length"));

          }

        }
        break;
      }
      case 2: {
        // Only fields flagged ShowSearch are offered as search inputs.
        String sql = "SELECT * FROM `" + table + "_cust_fields`  where `ShowSearch`=1 order by `DisplayOrder` asc";

        int val = 0;
        ResultSetWrapper crst = db.query(sql);
        while (crst.next()) {
          String type = crst.getString("DataType");
          val++;
          if (type.equalsIgnoreCase("DATE")) {
            // Date, time and datetime fields become ranges named <field>_startDate and
            // <field>_stopDate, or _startTime and _stopTime, both starting at -1.
            appendDateRangeFields(buffer, sessionSettings, crst.getString("FieldLabel"), crst.getString("FieldName") + "_startDate", "-1", crst.getString("FieldName") + "_stopDate", "-1", "");

          } else if (type.equalsIgnoreCase("TIME")) {
            appendTimeRange(buffer, sessionSettings, crst.getString("FieldLabel"), crst.getString("FieldName") + "_startTime", "-1", crst.getString("FieldName") + "_stopTime", "-1", false);

          } else if (type.equalsIgnoreCase("DATETIME")) {
            appendDateTimeRange(buffer, sessionSettings, crst.getString("FieldLabel"), crst.getString("FieldName") + "_startDate", "-1", crst.getString("FieldName") + "_stopDate", "-1", false);
          } else if (type.equalsIgnoreCase("BOOL")) {
            // An empty Any option lets the user leave the filter off.
            appendLabeledRow(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")), "<select class=\"form-control\"  name=\"" + crst.getString("FieldName") + "\">"
                    + "<option value=\"\">Any</option>"
                    + "<option value=\"1\" >Yes</option>"
                    + "<option value=\"0\">No</option>"
                    + "</select>");
          } else if (type.equalsIgnoreCase("THREESTATES")) {
            appendLabeledRow(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")), "<select class=\"form-control\"  name=\"" + crst.getString("FieldName") + "\" >"
                    + "<option value=''>Any</option>"
                    + "<option value='-1'>NOT-YET</option>"
                    + "<option value='0'>IN-PROGRESS</option>"
                    + "<option value='1'>COMPLETED</option>"
                    + "</select>");
          } else if (type.equalsIgnoreCase("LIST")) {
            String[] options = crst.getString("ListValues").split(",");
            openFormGroup(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")));
            appendString(buffer, "<select class=\"select2 form-control\"  name=\"" + crst.getString("FieldName") + "\" >" + "<option value=''>Any</option>");
            for (String option : options) {
              option = option.trim();
              appendString(buffer, "<option value='" + htmlText(option) + "'>" + htmlText(option) + "</option>");
            }
            appendString(buffer, "</select>");
            closeFormGroup(buffer, sessionSettings);
          } else if (type.equalsIgnoreCase("CHECKLIST")) {
            String[] options = crst.getString("ListValues").split(",");
            openFormGroup(buffer, sessionSettings, translateLabel(sessionSettings, crst.getString("FieldLabel")));
            appendString(buffer, "<select class=\"select2 form-control\"  name=\"" + crst.getString("FieldName") + "\" >" + "<option value=''>Any</option>");
            for (int i = 0; i < options.length; i++) {
              String op = options[i].trim();
              // CHECKLIST search offers option indexes as values, the same form in which the
              // indexes are stored.
              appendString(buffer, "<option value='" + i + "'>" + htmlText(op) + "</option>");
            }
            appendString(buffer, "</select>");
            closeFormGroup(buffer, sessionSettings);
          } else {
            // Other types become a search box that keeps the value posted under the field name.
            appendSearchField(buffer, sessionSettings, crst.getString("FieldName"), isNotNullString(getRequestValue(request, crst.getString("FieldName"))) ? readParameter(request, crst.getString("FieldName")) : "", crst.getString("FieldLabel"));
          }

        }
        break;
      }
    }
  }

  /**
   * Escapes the five HTML-significant characters so values are safe inside element text and both
   * single- and double-quoted attributes. Example: a'b<c becomes a&#39;b&lt;c. Null stays null,
   * which string concatenation would print as "null".
   */
  private static String htmlText(String text) {
    if (text == null) {
      return null;
    }
    StringBuilder out = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  public static String buildCustomFieldClause(int indexOption, ResultSetWrapper rst, HttpServletRequest request, StringBuilder buffer, SessionSettings sessionSettings, DbConnector db) {
    // The clause is built for the session's picker table.
    String currentTable = sessionSettings.getPickerTable();
    return buildCustomFieldClauseForTable(currentTable, indexOption, rst, request, buffer, sessionSettings, db);
  }

	// Helpers for stock deduction, the page and output writers, geolocation lookups,
	// record-limit checks and the renewal notice.


    public static int deductStock(DbConnector db, SessionSettings settings, DoubleCounter cost, int processId,
            String stockID, String pid, double qtyToUse, String comment) throws ConnectionException {
        // Takes qtyToUse units from one stock row and returns the ID of the new stock_used row.
        // The filter uses PID and StockID when given, the session location, and the user's allowed
        // warehouse when UsersAttachedToWareHouse is 1. Among the matches the row with the most
        // units is used. Too little stock, or no row, throws ConnectionException before anything
        // is written.
        Map<String, String> where1 = new HashMap<>();
        if (isNotBlank(pid)) where1.put("PID", pid);
        if (isNotBlank(stockID)) where1.put("StockID", stockID);
        where1.put("LocationID", "" + settings.getLocationId());
        if (settings.getSettingInt("UsersAttachedToWareHouse") == 1) {
            where1.put("AllowedUserID", settings.getUserId() + "");
        }

        String sql = "SELECT " + SqlBuilder.buildStockSelect(where1);
        // Ordering by UnitsInStock descending makes the fullest matching row come first.
        ResultSetWrapper rs2 = db.query(sql + " order by `UnitsInStock` desc");
        if (rs2.next()) {
            String sid = rs2.getString("ID");
            // With 10 units and qtyToUse 4, 10 − 4 = 6 is not negative, so the deduction goes
            // ahead; with 3 units it would throw.
            if ((rs2.getRoundedDouble("UnitsInStock") - qtyToUse) >= 0) {
                double after = (rs2.getRoundedDouble("UnitsInStock") - qtyToUse);
                // When the remainder drops below ReOderLevel, for example 6 below 8, event 41 is
                // queued through sendNotification before the update.
                if (after < rs2.getInt("ReOderLevel")) {
                    String sb = "Units in stock:" + after + " of " + settings.getProductLabel() + "-Stock-ID:" + rs2.getInt("ID") + " " + settings.getProductLabel()
                            + ": " + rs2.getString("Product") + " in " + settings.getWareHouseLabel() + ": " + rs2.getString("WareHouse") + "  is now below re-order level:" + rs2.getInt("ReOderLevel");
                    sendNotification(settings, db, 41, sb);
                }
                // The decrement is done in SQL on the column's current value rather than by
                // writing the computed remainder.
                db.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-" + qtyToUse + " "
                        + " WHERE `ID` =" + sid + " ");

                // cost grows by quantity × unit cost × rate to global currency, for example 4 ×
                // 2.50 × 1.2 = 12.0.
                cost.add(qtyToUse * rs2.getRoundedDouble("UnitCostPrice") * rs2.getRoundedDouble("ToGCRate"));

                String note = escapeSqlString(comment);
                // The usage row takes its ID from seq_next_val('stock_used') and records processId
                // as BatchID, plus the stock row, note, quantity, currency, rate and unit cost.
                db.executeUpdate("INSERT INTO `stock_used` set `ID`=seq_next_val('stock_used')"
                        + ",`BatchID`='" + processId + "'"
                        + ",`StockID`= '" + sid + "'"
                        + ",`Note` ='" + note + "'"
                        + ",`Qty`='" + qtyToUse + "' "
                        + ",`Currency`='" + rs2.getInt("Currency") + "'"
                        + ",`ToGCRate`=" + rs2.getRoundedDouble("ToGCRate") + ""
                        + ",`UnitCostPrice`='" + rs2.getRoundedDouble("UnitCostPrice") + "'"
                        + " ");
            } else {
                throw new ConnectionException(translate(settings, "The Specified " + settings.getProductLabel() + " Stock") + " ID: " + rs2.getInt("ID") + " " + settings.getProductLabel() + ": " + rs2.getString("Product") + " in " + settings.getWareHouseLabel()
                        + ": " + rs2.getString("WareHouse") + " " + translate(settings, "does not have up to the specified") + " " + translate(settings, "Quantity") + ":" + qtyToUse + ". "
                        + translate(settings, "It has") + ": " + rs2.getString("UnitsInStock") + " " + translate(settings, "Units"));
            }
        } else {
            throw new ConnectionException(translate(settings, "The Specified " + settings.getProductLabel() + " Stock Record Not Found. ")
                    + ((isNotBlank(pid)) ? (settings.getProductLabel() + "-ID: " + pid + "") : " ") + ((isNotBlank(stockID)) ? (" Stock-ID: " + stockID) : " ") + " in " + settings.getOfficeLocationLabel() + "-ID: " + settings.getLocationId());
        }
        // The returned ID is the one drawn from the sequence for the stock_used insert.
        return db.getLastSequenceInsertId();
    }


    /**
     * Wraps body in the full application page and writes it as uncached HTML. The menu JSON is
     * stored in settings first. Head, styles, the pU client settings, body frame, footer, hidden
     * PDF form, lock screen and trailing scripts are then appended in order to one builder.
     * Nothing is written to the response until the whole page is built.
     */
    @SneakyThrows
    public static void writePage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings,
                                 String pagename, StringBuilder body) {


        // The menu is built before any markup, so the page writers below can read it back from
        // settings as usermenudata.
        settings.putSetting("usermenudata", buildMenuJson(db, settings));

        String companyname2 = settings.getCompanyName();

        StringBuilder sb = new StringBuilder();
        writeDocumentStart(sb, settings);
        writeTitle(sb, settings, companyname2);
        writeMetaTags(sb, settings);
        writeFonts(sb, settings);

        writeStyleCss(sb, settings);
        writePluginCss(sb, settings);

        appendString(sb, "<script> ");
        // The tab script is read from the web app path and inlined into a script element.
        appendScriptFile(sb, "res/js/pmtab.js", true, settings.webappPath);
        appendString(sb, "</script>");


        writeUtilScripts(sb, settings);



        final String scriptname = getScriptName(request);

        appendString(sb, "\n<script type=\"text/javascript\" language=\"JavaScript\">");

        // Client AJAX timeouts in milliseconds: 2 minutes in general, 5 minutes for uploads and 45
        // seconds for GET requests.
        appendString(sb, "pU.ajaxtimeout=2*60*1000;");
        appendString(sb, "pU.ajaxtimeoutfileupload=5*60*1000;");
        appendString(sb, "pU.ajaxgettimeout=1*45*1000;");

        appendString(sb, "pU.bid='" + settings.deviceTimestamp + "';");
        appendString(sb, "pU.userlang='" + settings.language + "';");
        appendString(sb, "pU.isweb='" + isWeb + "';");
        appendString(sb, "pU.isLocalhost='" + localMode + "';");
        // ccid joins client, location, user, customer type and version. Its hashCode goes to the
        // browser as urlcid inside pU.intcheck.
        String ccid = settings.getClientId() + "." + settings.getLocationId() + "." + settings.getUserId() + "-" + settings.customerType + "_" + settings.version;


        appendString(sb, "pU.os='" + settings.osName + "';");
        appendString(sb, "pU.bname='" + settings.browserName + "';");
        appendString(sb, "pU.bversion=" + settings.browserVersion + ";");
        appendString(sb, "pU.idleTimeOut=" + settings.getSessionTimeout() + ";");

        appendString(sb, "pU.usingAppClient=" + settings.usesAppClient + ";");
        appendString(sb, "pU.AppClientMobile=" + settings.mobileAppClient + ";");
        appendString(sb, "pU.AppClientDesktop=" + settings.desktopAppClient + ";");
        // Browser notifications are on only with the NotificationAllowed setting and access 145,
        // the same access entry in-app recipients need.
        appendString(sb, "pU.NotificationAllowed=" + ((settings.getSettingInt("NotificationAllowed") == 1) && settings.isAccessAllowed(145)) + ";");
        appendString(sb, "pU.canprintexport=" + settings.isAccessAllowed(33) + ";");
        appendString(sb, "pU.canuseMDI=" + settings.isAccessAllowed(499) + ";");

        appendString(sb, "pU.intcheck={cid:" + settings.getClientId() + ",uid:" + settings.getUserId() + ",lid:" + settings.getLocationId() + ",urlcid:" + ccid.hashCode() + "};\n");


        appendString(sb, settings.buildUserPreferencesScript());

        // DateSimple is today's date in the user's own zone and format.
        appendString(sb, "UserPreferences['DateSimple']='" + formatUserDate(settings.timeZoneOffset, settings.getDateFormat(), nowDate(), "") + "';\n");
        appendString(sb, "pU.staticurlsuffixe='" + settings.queryVersion + "';\n");
        appendString(sb, "pU.debugmode=" + boolToString(settings.appDebugMode) + ";\n");
        appendString(sb, "var dateformartpassable2=false;\n");

        appendString(sb, "var  UserPreferenceXML =null;\n");


        appendString(sb, "pU.ps = {};\n");
        // pU.ps gets an empty object keyed by this page's script name.
        appendString(sb, "pU.ps." + scriptname + "= {};\n");

        // _forofflinecache=1 marks a page fetched for the offline cache. The browser is told it
        // loaded offline, and the cache script starts its fetches after 500 ms instead of 10 s.
        boolean needsLoadFromOffline = ((getIntParam(request, "_forofflinecache")) == 1);
        String af = (needsLoadFromOffline ? "pU.loadedfromoffline=true;\npU.updateOnlineStatus(false,false);\n" : "");

        appendString(sb, "    $(function(){\n"
                + af
                + "       pU.init();\n" +
                "    });");
        appendString(sb, "</script>");
        writeHeadEnd(sb, settings);
        writeBodyStart(sb, settings);
        writeSearchHeaderAndFooter(sb, settings);
        buildContentFrame(sb, settings, pagename, body);

        buildFooter(sb, settings);
        buildChatWidget(sb, settings);
        appendString(sb, "<div id='snapdrawercontent' onclick1='trigershowsidemenu(event)' ontouchstart='trigershowsidemenu(event)'></div>");
        appendString(sb, "<form target=\"_blank\"    action=\"printpdf.jsp\" method=\"post\" class=\"noformitevent hideonprint hidden-accessible\" id=\"pdfform\" name=\"pdfform\">");
        appendString(sb, "<input name=\"html\" class='hidden-accessible' id=\"printpdf_html\" type=\"text\" value=\"\">");
        appendString(sb, "<input name=\"title\" class='hidden-accessible' id=\"printpdf_downloadtitle\" type=\"text\" value=\"\">");
        appendString(sb, "<input name=\"option\" class='hidden-accessible' id=\"printpdf_option\" type=\"text\" value=\"1\">");
        appendString(sb, "<input type=\"submit\"  value=\"Save\" />");
        appendString(sb, "");
        appendString(sb, "</form>");
        buildLockScreen(sb, settings);
        buildPageEnd(sb, settings);


        // The geolocation script is added only on web deployments with TrackGeoLocation 1.
        if (isWeb && (settings.getSettingInt("TrackGeoLocation")) == 1) {
            appendString(sb, "<script> ");
            appendString(sb, "pU.geolocation_debug=false;\n");
            appendString(sb, "pU.geo_enableHighAccuracy=false;\n");
            if ((settings.getSettingInt("TrackGeoLocation")) == 1) {
                appendString(sb, "pU.geo_enableHighAccuracy=true;\n");
            }
            appendScriptFile(sb, "res/js/geolocate.js", true, settings.webappPath);
            appendString(sb, "</script>");

        }


        appendString(sb, "<script> ");
        appendScriptFile(sb, "res/js/otherinlines.js", true, settings.webappPath);
        appendString(sb, "</script>");


        // The renewal notice is added only on the days addRenewalNotice allows.
        addRenewalNotice(sb, settings);

        writeCryptoJs(sb, settings);
        writeTableFilter(sb, settings);
        writeOfflineCacheScript(sb, settings, needsLoadFromOffline);

        writeScripts(sb, settings);
        // The content type and no-cache headers are set just before getWriter, as the UTF-8
        // setting requires.
        setHtmlContentType(response);
        setNoCacheHeaders(response);
        printBuilder(response.getWriter(), sb);
        sb = null;
    }

    public static void writeOutput(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings,
                                   String pagename, StringBuilder body, int outputType) {
        // noU comes from the _noUI parameter and caching is allowed.
        writeFormatted(request, response, db, settings, pagename, body, outputType, getIntParam(request, "_noUI"), true);
    }

    public static void writeOutput(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings,
                                   String pagename, StringBuilder body, int outputType, boolean cachebrowser) {
        // Same as the first form, with the caller deciding whether the reply may be cached.
        writeFormatted(request, response, db, settings, pagename, body, outputType, getIntParam(request, "_noUI"), cachebrowser);
    }

    public static void writeOutput(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings,
                                   String pagename, StringBuilder body, int outputType, int noU) {
        // Same as the first form, with noU given by the caller instead of read from _noUI.
        writeFormatted(request, response, db, settings, pagename, body, outputType, noU, true);
    }

    /**
     * Sends body according to outputType. Types 1 HTML, 2 XML, 3 JSON, 6 plain text and 8 CSV each
     * set their content type, an optional download name and a cache policy. Types 4 and 5 send a
     * fragment with the pending messages, and 7 sends nothing. Any other type sends, when not
     * headless, either a bare fragment (noU 1) or the full page through writePage.
     */
    @SneakyThrows
    public static void writeFormatted(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings,
                                      String pagename, StringBuilder body, int outputType, int noU, boolean cacheable) {
        boolean isPost = isPostRequest(request);
        boolean isDirectUrl = (1 == getIntParam(request, "_durl"));
        int requestType = outputType;
        // A request carrying _fromanotherModule=1 returns here without writing anything.
        if (1 == getIntParam(request, "_fromanotherModule"))
            return;
        String name;
        // _fdownload=1 makes the reply a download. The name is _filetitle, or data_ plus the
        // request URI when it is missing or "undefined", trimmed and joined with _ and the current
        // date stamp, then passed through replaceNonAlnum with _.
        if (1 == getIntParam(request, "_fdownload")) {
            name = getParam(request, "_filetitle");
            if ((name == null) || equalsIgnoreCaseSafe(name, "undefined")) {
                name = "data_" + request.getRequestURI();
            }
            name = name.trim();
            name = replaceNonAlnum(name + "_" + currentDateStamp(settings.timeZoneOffset, settings.getDateFormat()), "_");
        } else name = "";


        switch (requestType) {
            case 1:
                if (1 == getIntParam(request, "_fdownload")) {
                    setDownloadHeaders(response, name + ".html");
                }
                setHtmlContentType(response);
                // Cache policy shared by the typed cases. With cacheDynamic on, POSTs are never
                // cached and cacheable GETs get 5 minutes (300 s), while a non-cacheable GET gets
                // no cache headers at all. With cacheDynamic off everything is sent uncached.
                if (settings.cacheDynamic) {
                    if (isPost) {
                        setNoCacheHeaders(response);
                    } else {
                        if (cacheable == true) {
                            setCache5Minutes(response);
                        }
                    }
                } else {
                    setNoCacheHeaders(response);
                }
                printBuilder(response.getWriter(), body);
                break;
            case 2:
                if (1 == getIntParam(request, "_fdownload")) {
                    setDownloadHeaders(response, name + ".xml");
                }
                setXmlContentType(response);
                if (settings.cacheDynamic) {
                    if (isPost) {
                        setNoCacheHeaders(response);
                    } else {
                        if (cacheable == true) {
                            setCache5Minutes(response);
                        }
                    }
                } else {
                    setNoCacheHeaders(response);
                }
                printBuilder(response.getWriter(), body);
                break;
            case 3:
                if (1 == getIntParam(request, "_fdownload")) {
                    setDownloadHeaders(response, name + ".json");
                }
                setJsonContentType(response);
                if (settings.cacheDynamic) {
                    if (isPost) {
                        setNoCacheHeaders(response);
                    } else {
                        if (cacheable == true) {
                            setCache5Minutes(response);
                        }
                    }
                } else {
                    setNoCacheHeaders(response);
                }
                printBuilder(response.getWriter(), body);

                break;
            case 4:
            case 5:
                // Fragments get the pending messages through appendMessages. Headless requests get
                // the body with no headers set here and no messages added.
                if (!settings.headlessMode) {
                    setHtmlContentType(response);
                    setNoCacheHeaders(response);
                    appendMessages(body, settings);
                }
                printBuilder(response.getWriter(), body);
                break;

            case 6:
                if (1 == getIntParam(request, "_fdownload")) {
                    setDownloadHeaders(response, name + ".txt");
                }
                setPlainTextContentType(response);
                if (settings.cacheDynamic) {
                    if (isPost) {
                        setNoCacheHeaders(response);
                    } else {
                        if (cacheable == true) {
                            setCache5Minutes(response);
                        }
                    }
                } else {
                    setNoCacheHeaders(response);
                }
                printBuilder(response.getWriter(), body);
                break;
            case 7:
                break;
            case 8:
                if (1 == getIntParam(request, "_fdownload")) {
                    setDownloadHeaders(response, name + ".csv");
                }
                setCsvContentType(response);
                if (settings.cacheDynamic) {
                    if (isPost) {
                        setNoCacheHeaders(response);
                    } else {
                        if (cacheable == true) {
                            setCache5Minutes(response);
                        }
                    }
                } else {
                    setNoCacheHeaders(response);
                }
                printBuilder(response.getWriter(), body);
                break;
            default:
                if (!settings.headlessMode) {
                    // noU 1 sends a bare HTML fragment. It is cached for 15 minutes on cacheable
                    // GETs, but never for POSTs or when _durl=1 marks a direct URL.
                    if (1 == noU) {
                        setHtmlContentType(response);
                        if (settings.cacheDynamic) {
                            if (isPost || isDirectUrl) {
                                setNoCacheHeaders(response);
                            } else {
                                if (cacheable == true) {
                                    setCache15Minutes(response);
                                }
                            }
                        } else {
                            setNoCacheHeaders(response);
                        }
                        appendMessages(body, settings);
                        printBuilder(response.getWriter(), body);
                        break;
                    }
                    // Messages are added to the body before it is wrapped, so they appear at the
                    // top of the page content.
                    appendMessages(body, settings);
                    writePage(request, response, db, settings, pagename, body);
                    break;
                }

        }
        body = null;
    }

    /**
     * Coordinates are stored as integers scaled by 10,000, so lat 64512 becomes 6.4512. The
     * address joins street number, area, region and country with commas. An unknown id or a
     * failure leaves the session unchanged.
     */
    public static void loadLocation(DbConnector db, SessionSettings settings, int locationID) {
        try {
            ResultSetWrapper uiidrsGetIp = db.query("select `id`,`lat`,`lon`,concat(`streetno`,', ',`area`,', ',`region`,', ',`country`) as `address` from `erprev_geoloc`.`location` where `id`=" + locationID + " limit 1");
            if (uiidrsGetIp.next()) {
                settings.geoCoordinates = (uiidrsGetIp.getInt("lat") / 10000.0) + "," + (uiidrsGetIp.getInt("lon") / 10000.0);
                settings.geoLocationId = uiidrsGetIp.getInt("id");
                settings.addressCity = uiidrsGetIp.getString("address");
            }
            uiidrsGetIp.refreshRows();
        } catch (Exception ex1) {
        }
    }

    public static void resolveGeoLocation(DbConnector db, SessionSettings settings, String ip) {
        // Resolves from the IP alone, with no browser coordinates, address or ISP.
        resolveGeoLocation(db, settings, ip, null, null, null);
    }

    /**
     * Resolves where the client is into settings.isp, geoCoordinates, addressCity and
     * geoLocationId, learning from browser data when it is given. Without coordinates it looks the
     * IP's /24 block up in ipby24, then a nearby known location and the ISP name. With coordinates
     * it finds or inserts a nearby location, may improve the stored address, and records the ISP
     * and block mapping. Failures are logged through logException.
     */
    public static void resolveGeoLocation(DbConnector db, SessionSettings settings, String ip, String coordinates, String address, String isp) {

        try {


            // IPv6 loopback is mapped to IPv4 loopback so that it goes through the same block
            // lookup.
            if (ip.equals("0:0:0:0:0:0:0:1")) {
                ip = "127.0.0.1";
            }


            int locationid;
            int ispno;
            String ispstr = "";


            locationid = 0;
            ispno = 0;
            String address2 = address + "";
            String scoors = coordinates + "";
            // Nearness is ±5 in the scaled units, that is ±0.0005 degrees on each axis.
            String coorsdistthres = "5";
            String streetno = "";
            String area = "";
            String region = "";
            String country = "";

            // A comma address fills from the right. Four parts are street, area, region and
            // country; three drop the street; two keep region and country. Any other count leaves
            // all parts blank.
            if (isNotBlank(address)) {
                String[] parts = address.split(",");
                if (parts.length == 4) {
                    streetno = parts[0];
                    area = parts[1];
                    region = parts[2];
                    country = parts[3];
                }
                if (parts.length == 3) {
                    area = parts[0];
                    region = parts[1];
                    country = parts[2];

                }
                if (parts.length == 2) {
                    region = parts[0];
                    country = parts[1];
                }
            }


            String[] sa2 = ip.split("\\.");
            String ipa = ip;
            if (sa2.length > 2) {
                // Dotted IPv4 text is cut to its /24 block, a.b.c.d becoming a.b.c.0, which
                // INET_ATON turns into the lookup key. Text with fewer than three dots is used as
                // it is.
                ipa = sa2[0] + "." + sa2[1] + "." + sa2[2] + ".0";
            }

            if (isEmptyOrNull(coordinates)) {

                ResultSetWrapper uiidrsGetIp = db.query("select `lat`,`lon`,`ispno` from `erprev_geoloc`.`ipby24` where `ip24`=INET_ATON('" + escapeSqlString(ipa) + "')");
                if (uiidrsGetIp.next()) {
                    ispno = uiidrsGetIp.getInt("ispno");
                    scoors = (uiidrsGetIp.getInt("lat") / 10000.0) + "," + (uiidrsGetIp.getInt("lon") / 10000.0);
                    // The first known location within the window around the block's coordinates
                    // supplies the id and address.
                    ResultSetWrapper uiidrsGetAddr = db.query("select `id`, concat(`streetno`,', ',`area`,', ',`region`,', ',`country`) as `address` from `erprev_geoloc`.`location` where   "
                            + "  (`lat` between " + uiidrsGetIp.getString("lat") + "-" + coorsdistthres + " and " + uiidrsGetIp.getString("lat") + "+" + coorsdistthres + " )"
                            + " and (`lon` between " + uiidrsGetIp.getString("lon") + "-" + coorsdistthres + " and " + uiidrsGetIp.getString("lon") + "+" + coorsdistthres + " )"
                            + " limit 1");
                    if (uiidrsGetAddr.next()) {
                        locationid = uiidrsGetAddr.getInt("id");
                        address2 = uiidrsGetAddr.getString("address");
                    }
                    uiidrsGetIp = db.query("select `description` from `erprev_geoloc`.`isp` where `sn`='" + ispno + "'");
                    if (uiidrsGetIp.next()) {
                        ispstr = uiidrsGetIp.getString("description");
                    }
                }
                uiidrsGetIp.refreshRows();
            } else {
                String[] parts = coordinates.split(",");
                // Browser coordinates are scaled by 10,000 and truncated, so 6.45123 gives 64512.
                int strlat = (int) (Double.parseDouble(parts[0]) * 10000.0);
                int strlng = (int) (Double.parseDouble(parts[1]) * 10000.0);
                ResultSetWrapper uiidrsGetAddr = db.query("select `id`, concat(`streetno`,`area`,`region`,`country`) as `rawadd`,concat(`streetno`,', ',`area`,', ',`region`,', ',`country`) as `address` from `erprev_geoloc`.`location` where   "
                        + "   (`lat` between " + strlat + "-" + coorsdistthres + " and " + strlat + "+" + coorsdistthres + " )"
                        + " and (`lon` between " + strlng + "-" + coorsdistthres + " and " + strlng + "+" + coorsdistthres + " )"
                        + " limit 1");
                if (uiidrsGetAddr.next()) {
                    locationid = uiidrsGetAddr.getInt("id");
                    String address1ncommas = address2.replace(",", "");
                    // The stored address is replaced by the browser's only when the browser's
                    // text, with commas removed, is longer and all four parts are present.
                    if (address1ncommas.length() > uiidrsGetAddr.getString("rawadd").length()) {
                        if (isNotBlank(streetno) && isNotBlank(area) && isNotBlank(region) && isNotBlank(country)) {
                            db.executeUpdate("update `erprev_geoloc`.`location` set `country`='" + escapeSqlString(country) + "',`region`='" + escapeSqlString(region) + "',`area`='" + escapeSqlString(area) + "',`streetno`='" + escapeSqlString(streetno) + "' where `id`=" + locationid);
                        }
                    }
                    // When the stored text is longer, it is shown instead of the browser's.
                    if (uiidrsGetAddr.getString("rawadd").length() > address1ncommas.length()) { //use the one from db
                        address2 = uiidrsGetAddr.getString("address");
                    }
                } else {
                    // With no nearby location and a non-blank address, a new location is inserted
                    // and its id is used.
                    if (isNotBlank(address2)) {
                        db.executeUpdate("insert into `erprev_geoloc`.`location` set `lat`=" + strlat + ",`lon`=" + strlng + ",`country`='" + escapeSqlString(country) + "',`region`='" + escapeSqlString(region) + "',`area`='" + escapeSqlString(area) + "',`streetno`='" + escapeSqlString(streetno) + "'");
                        locationid = db.fetchLastInsertId();
                    }
                }

                if (isNotBlank(isp)) {
                    // The ISP string's first word is its code and the rest its description, so
                    // "AS123 Some Net" gives code AS123. A code of undefined skips ISP handling.
                    String[] aset = isp.split(" ");
                    String cname = aset[0];
                    if (!cname.equalsIgnoreCase("undefined")) {
                        ispstr = isp.substring(cname.length());
                        int nextISPId = 0;
                        ResultSetWrapper uiidrsGetIsp = db.query("select `sn`,`description` from `erprev_geoloc`.`isp` where `code`='" + escapeSqlString(cname) + "'");
                        if (uiidrsGetIsp.next()) {
                            nextISPId = uiidrsGetIsp.getInt("sn");
                            ispstr = uiidrsGetIsp.getString("description");
                        } else {
                            db.executeUpdate("insert into `erprev_geoloc`.`isp` set `code`='" + escapeSqlString(cname) + "',`description`='" + escapeSqlString(ispstr) + "'");
                            nextISPId = db.fetchLastInsertId();
                        }

                        // The block row is inserted when missing, and updated only when it points
                        // at a different ISP.
                        uiidrsGetIsp = db.query("select `lat`,`lon`,`ispno` from `erprev_geoloc`.`ipby24` where `ip24`=INET_ATON('" + escapeSqlString(ipa) + "')");
                        if (uiidrsGetIsp.next()) {
                            ispno = uiidrsGetIsp.getInt("ispno");
                            if (ispno != nextISPId) {
                                db.executeUpdate("update `erprev_geoloc`.`ipby24` set `lat`=" + strlat + ",`lon`=" + strlng + ",`ispno`='" + nextISPId + "' where `ip24`=INET_ATON('" + escapeSqlString(ipa) + "')");
                            }
                        } else {
                            db.executeUpdate("insert into `erprev_geoloc`.`ipby24` set `ipdata`='" + escapeSqlString(ipa) + "',`lat`=" + strlat + ",`lon`=" + strlng + ",`ispno`=" + nextISPId + " , `ip24`=INET_ATON('" + escapeSqlString(ipa) + "')");
                        }
                    }
                } else {
                    // Without ISP text from the browser, the ISP name is only looked up through
                    // the block's stored ispno.
                    ResultSetWrapper uiidrsGetIsp = db.query("select `ispno` from `erprev_geoloc`.`ipby24` where `ip24`=INET_ATON('" + escapeSqlString(ipa) + "')");
                    if (uiidrsGetIsp.next()) {
                        ispno = uiidrsGetIsp.getInt("ispno");
                        uiidrsGetIsp = db.query("select `description` from `erprev_geoloc`.`isp` where `sn`='" + ispno + "'");
                        if (uiidrsGetIsp.next()) {
                            ispstr = uiidrsGetIsp.getString("description");
                        }

                    }
                }
            }


            if (isNotBlank(ispstr)) settings.isp = ispstr;
            if (isNotBlank(scoors)) settings.geoCoordinates = scoors;
            if (isNotBlank(address2)) settings.addressCity = address2;
            // geoLocationId is always overwritten, with 0 when no location was found.
            settings.geoLocationId = locationid;
        } catch (Exception ex) {
            logException(ex, settings);
        }
    }

    public static void checkRecordLimit(DbConnector db, SessionSettings settings, String table, String tablename) {
        // Default limit of 200 rows.
        checkRecordLimit(db, settings, 200, table, tablename);
    }

    public static void checkRecordLimit2(DbConnector db, SessionSettings settings, String table, String tablename) {
        // Limit of 100 rows.
        checkRecordLimit(db, settings, 100, table, tablename);
    }

    /**
     * Applies only to free (impersonating) accounts. It counts every row of table and throws
     * ConnectionException with an upgrade link once the count reaches limit: with a limit of 200,
     * 200 existing rows block the 201st. Paid accounts run no query.
     */
    public static void checkRecordLimit(DbConnector db, SessionSettings settings, int limit, String table, String tablename) {
        try {
            if (settings.isImpersonating()) {
                String sql = "select count(*) as `data` from " + table + "";
                ResultSetWrapper rst = db.query(sql);
                rst.next();
                int n = rst.getInt("data");
                if (n >= limit) {
                    rst.refreshRows();
                    throw new ConnectionException("A maximum of " + limit + " " + tablename + " entries are allowed for your free account <br/><a class='btn btn-primary' href='OnlineLicenseDetails'>Migrate To Paid Account</a>");
                }
            }
        } catch (RuntimeException e1) {
            // Runtime exceptions pass through unchanged, while checked ones leave unchecked
            // through Lombok.sneakyThrow.
            throw e1;
        } catch (Throwable ex) {
            throw Lombok.sneakyThrow(ex);
        }

    }

    public static String poweredByFooter(SessionSettings settings) {
        // Footer crediting the app, with a link to appUrl.
        return "<div class='applicationadvert' style='text-align:center;clear: both;width:100%;display:block;'>Powered By: Free " + settings.appName + " (  <a href='http://" + settings.appUrl + "'>" + settings.appUrl + "</a> )</div>";
    }

    public static String sentByFooter(SessionSettings settings) {
        // Smaller left-aligned footer with a link to appUrl.
        return "<div class='applicationadvert' style='text-align:left;font-size:10px;clear: both;width:100%;display:block;'>sent by  <a href='http://" + settings.appUrl + "'>" + settings.appUrl + "</a> </div>";
    }

    /**
     * Shown only to user 1 on web deployments of paid (not impersonating) accounts, and only when
     * ExpireDays is exactly 14, 7 or 1. The notice slides in at the bottom right with a renew link
     * and a close button.
     */
    public static void addRenewalNotice(StringBuilder sb, SessionSettings settings) {
        int adaysleft;
        if (isWeb && (settings.getUserId() == 1)) {
            if (settings.isImpersonating() == false) {
                adaysleft = settings.appProperties.getInt("ExpireDays");
                if ((adaysleft == 1) || (adaysleft == 7) || (adaysleft == 14)) {
                    appendString(sb, "<div id='renewalnotice'>Your ERPRev license is due for renewal in <br/><span class='btn btn-success'>"
                            + adaysleft + "</span> day(s) "
                            + "<a onclick=\"pU.load_atag_(this); $(this).parent().remove(); return false;\" class=\"btn btn-primary\" title='License Details' href='OnlineLicenseDetails'>RENEW NOW</a>"
                            + "<a class='closer' title='dismiss' onclick=\"$(this).parent().remove(); return false;\" '><i class='fa fa-close'></i></a>"
                            + "</div>");
                    appendString(sb, "<style> #renewalnotice{display:none;position: fixed;\n" +
                            "right: 10px;\n" +
                            "bottom: 0px;\n" +
                            "width: 230px;\n" +
                            "height: 150px;\n" +
                            "background-color: #40591e;\n" +
                            "padding: 10px;\n" +
                            "font-size: 20px;\n" +
                            "text-align: center;\n" +
                            "color: white;}#renewalnotice a {display: block;\n" +
                            "margin-top: 10px;}#renewalnotice a.closer { position: absolute;\n" +
                            "top: -30px;\n" +
                            "right: -5px;\n" +
                            "border: 1px solid;\n" +
                            "border-radius: 10px;\n" +
                            "background-color: #fff;\n" +
                            "padding-left: 5px;\n" +
                            "color: #828384;\n" +
                            "padding-right: 5px;}</style><script> $('#renewalnotice').slideDown();</script>");
                }

            }
        }
    }


	// Writes the offline cache script, the cached stock, customer and supplier balance rows,
	// and formats quantities and amounts.


    public static void writeOfflineCacheScript(StringBuilder builder, SessionSettings settings, boolean shortDelay) {
        // Runs only for sessions set to work partly offline. The script names a browser database
        // after a hash of client, user, customer type and a schema tag, and opens it through Dexie
        // after 2 s. It runs queued offline requests at 7 s, caches the home content at 5 s, and
        // after 500 ms or 10 s caches the pages the user's access allows.
        if (!settings.isPartlyWorkOffline()) {
            return;
        }
        // absInt keeps the name positive, and the same client, user and type always get the same
        // database name.
        int cacheNameHash = absInt(
            (settings.getClientId() + "_" + settings.getUserId() + "_" + settings.customerType + "_3.0")
                .hashCode()
        );
        writePolyfills(builder, settings);
        // Both schema versions are declared, version 2 adding a caches store keyed by reqUrl to
        // the stores of version 1. The picker table's store is keyed on i with an index on m.
        appendString(
            builder,
            "<script> pU.partlyworkoffline=true;\n"
            + " var CACHE_NAME = '" + cacheNameHash + "';\n"
            + "pU.serverpingresponse='" + settings.csrfTokenName + "=" + settings.csrfTokenValue + "';"
            + " pU.db=null;"
            + "setTimeout(function(){"
            + "pU.db = new Dexie(CACHE_NAME,dexieOptions);"
            + "pU.db.version(2)"
            + ".stores({"
            + "     offlinerequests: 'offlineid'"
            + "    ," + settings.getPickerTable() + ": 'i,m'"
            + "    ,salesitems: 'i,b,w'"
            + "   ,caches: 'reqUrl'"
            + "});"
            + "pU.db.version(1)"
            + ".stores({"
            + "     offlinerequests: 'offlineid'"
            + "    ," + settings.getPickerTable() + ": 'i,m'"
            + "    ,salesitems: 'i,b,w'"
            + "});"
            + "pU.db.open().catch(function(error) {\n"
            + "\t\tconsole_log('Uh oh : ' + error);\n"
            + "pU.db=null;"
            + "\t});" + "} ,2000);\n"
            + " setTimeout(function(){pU.offlinequeexec(); } ,7000);\n"
            + " setTimeout(function(){ pU.homecotenttocache_encypt('home','" + settings.getClientId() + "_" + settings.getUserId() + "','" + settings.loginPassword + "'); } ,5000);\n"
        );
        appendString(builder, "  setTimeout(function(){\n");
        // Each access check adds one feature's pages: each page is fetched into the cache and
        // pushed onto the pU lists of offline pages and deferable posts.
        if (settings.isAccessAllowed(16)) {
            appendString(builder, " pU.fetchtocache(pU.addUItoURL('/Sales_ReceiptWrite.jsp'));"
                + " pU.offlinepages.push('/Sales_ReceiptWrite.jsp');" + "pU.offlinepostdeferable.push('/Sales_ReceiptWrite.jsp');"
                + " pU.fetchtocache(pU.addUItoURL('/Sales_ReceiptPrinterTemplate.jsp'),'/Sales_ReceiptPrinterTemplate.jsp');\n"
                + " pU.offlinepages.push('/Sales_ReceiptPrinterTemplate.jsp');"
                + " pU.pingtocache('/Fin_ExpensesCategorygetter.jsp?rpMode=1&selected=23');\n"
                + " pU.pingtocache('/Fin_ExpensesSubCategorygetter.jsp?rpMode=1&CategoryID=23&selected=39');\n");
        }
        if (settings.customerType == 2 && settings.isAccessAllowed(275)) {
            appendString(builder, " pU.fetchtocache(pU.addUItoURL('/DailyAttendance_RegisterAuto.jsp'));"
                + " pU.offlinepages.push('/DailyAttendance_RegisterAuto.jsp');"
                + "pU.offlinepostdeferable.push('/DailyAttendance_RegisterAuto.jsp');"
                + " pU.pingtocache('/res/js/instascan.min.js');\n");
        }
        if (settings.isAccessAllowed(530)) {
            appendString(builder, " pU.fetchtocache(pU.addUItoURL('/StaffAttendance_RegisterAuto.jsp'));"
                + " pU.offlinepages.push('/StaffAttendance_RegisterAuto.jsp');"
                + "pU.offlinepostdeferable.push('/StaffAttendance_RegisterAuto.jsp');"
                + " pU.pingtocache('/res/js/instascan.min.js');\n");
        }
        if (settings.isAccessAllowed(502)) {
            appendString(builder, " pU.fetchtocache(pU.addUItoURL('/Fin_PettyCashRegExpense.jsp'));"
                + " pU.offlinepages.push('/Fin_PettyCashRegExpense.jsp');" + "pU.offlinepostdeferable.push('/Fin_PettyCashRegExpense.jsp');");
        }
        if (settings.isAccessAllowed(8)) {
            appendString(builder, " pU.fetchtocache(pU.addUItoURL('/Fin_BankedCashReg.jsp'));"
                + " pU.offlinepages.push('/Fin_BankedCashReg.jsp');" + "pU.offlinepostdeferable.push('/Fin_BankedCashReg.jsp');");
        }
        if (settings.isAccessAllowed(36)) {
            appendString(builder, " pU.fetchtocache(pU.addUItoURL('/Fin_BankWithdrawReg.jsp'));"
                + " pU.offlinepages.push('/Fin_BankWithdrawReg.jsp');" + "pU.offlinepostdeferable.push('/Fin_BankWithdrawReg.jsp');");
        }
        if (settings.isAccessAllowed(157)) {
            appendString(builder, " pU.fetchtocache(pU.addUItoURL('/PVoucher_Write.jsp'));"
                + " pU.offlinepages.push('/PVoucher_Write.jsp');" + "pU.offlinepostdeferable.push('/PVoucher_Write.jsp');"
                + " pU.fetchtocache(pU.addUItoURL('/PVoucher_PrinterTemplate.jsp'),'/PVoucher_PrinterTemplate.jsp');\n"
                + " pU.offlinepages.push('/PVoucher_PrinterTemplate.jsp');");
        }
        if (settings.isAccessAllowed(56)) {
            appendString(builder, " pU.fetchtocache(pU.addUItoURL('/Fin_RequisitionWrite.jsp'));"
                + " pU.offlinepages.push('/Fin_RequisitionWrite.jsp');" + "pU.offlinepostdeferable.push('/Fin_RequisitionWrite.jsp');"
                + " pU.fetchtocache(pU.addUItoURL('/Fin_RequisitionWriteBulk.jsp'));"
                + " pU.offlinepages.push('/Fin_RequisitionWriteBulk.jsp');" + "pU.offlinepostdeferable.push('/Fin_RequisitionWriteBulk.jsp');");
        }
        if (settings.isAccessAllowed(10)) {
            appendString(builder, " pU.fetchtocache(pU.addUItoURL('/Fin_ExpensesReg.jsp'));"
                + " pU.offlinepages.push('/Fin_ExpensesReg.jsp');" + "pU.offlinepostdeferable.push('/Fin_ExpensesReg.jsp');");
        }
        // Invoice pages are cached for access 12 or 14, with their visual variants and stylesheet
        // when UseVisualInvoicing is 1. The sales items picker is also synced into the salesitems
        // store.
        if (settings.isAccessAllowed(12) || settings.isAccessAllowed(14)) {
            if (settings.isAccessAllowed(12)) {
                appendString(builder,
                    " pU.fetchtocache(pU.addUItoURL('/Sales_InvoiceWrite.jsp'));\n"
                    + " pU.offlinepages.push('/Sales_InvoiceWrite.jsp');"
                    + (settings.getSettingInt("UseVisualInvoicing") == 1
                        ? " pU.fetchtocache(pU.addUItoURL('/Sales_InvoiceWriteVisual.jsp'));\n"
                            + " pU.offlinepages.push('/Sales_InvoiceWriteVisual.jsp');"
                        : ""
                      )
                    + " pU.fetchtocache(pU.addUItoURL('/Sales_InvoicePrinterTemplate.jsp?type=i'),'/Sales_InvoicePrinterTemplate.jsp');\n"
                    + " pU.offlinepages.push('/Sales_InvoicePrinterTemplate.jsp');"
                    + "pU.offlinepostdeferable.push('/Sales_InvoiceWrite.jsp');");
            }
            if (settings.isAccessAllowed(14)) {
                appendString(builder,
                    " pU.fetchtocache(pU.addUItoURL('/Sales_PInvoiceWrite.jsp'));\n"
                    + " pU.offlinepages.push('/Sales_PInvoiceWrite.jsp');"
                    + (settings.getSettingInt("UseVisualInvoicing") == 1
                        ? " pU.fetchtocache(pU.addUItoURL('/Sales_PInvoiceWriteVisual.jsp'));\n"
                            + " pU.offlinepages.push('/Sales_PInvoiceWriteVisual.jsp');"
                        : ""
                      )
                    + " pU.fetchtocache(pU.addUItoURL('/Sales_PInvoicePrinterTemplate.jsp?type=p'),'/Sales_PInvoicePrinterTemplate.jsp');\n"
                    + " pU.offlinepages.push('/Sales_PInvoicePrinterTemplate.jsp');"
                    + "pU.offlinepostdeferable.push('/Sales_PInvoiceWrite.jsp');");
            }
            appendString(builder, ""
                + (settings.getSettingInt("UseVisualInvoicing") == 1
                    ? " pU.offlinepostpagedata.push('/InvoiceSalesItemsPopJS.cachexml');"
                        + " pU.pingtocache('/res/css/invoicevisual.css?v=" + settings.versionString + "');\n"
                        + " pU.pingtocache('/res/xslt/InvoiceSalesItemsPopVisual.xsl');\n"
                    : ""
                  )
                + " pU.offlinepostpagedata.push('/InvoiceSalesItemsPopJS.cachehtml');"
                + " pU.indexdb_sync.push({url:pU.addUItoURL('/InvoiceSalesItemsPopJS_offline.jsp'),storename:'salesitems'});"
                + " pU.fetchtocache(pU.addUItoURL('/InvoiceSalesItemsPopJS.jsp'));\n"
                + " pU.offlinepages.push('/InvoiceSalesItemsPopJS.jsp');");
        }
        if (settings.isAccessAllowed(3)) {
            appendString(builder, " pU.fetchtocache(pU.addUItoURL('/Cust_Create.jsp'));\n"
                + " pU.offlinepages.push('/Cust_Create.jsp');"
                + " pU.offlinepostdeferable.push('/Cust_Create.jsp');");
        }
        // Customer, bank account and supplier pickers are cached for everyone, and the customer
        // picker also syncs into the picker table's store.
        appendString(builder, " pU.fetchtocache(pU.addUItoURL('/Cust_PopJS.jsp'));\n"
            + " pU.offlinepages.push('/Cust_PopJS.jsp');"
            + " pU.offlinepostpagedata.push('/Cust_PopJS.cachehtml');"
            + " pU.indexdb_sync.push({url:pU.addUItoURL('/Cust_PopJS_offline.jsp'),storename:'" + settings.getPickerTable() + "'});"
            + "pU.fetchtocache(pU.addUItoURL('/Fin_BankAccPopJS.jsp'));\n"
            + " pU.offlinepages.push('/Fin_BankAccPopJS.jsp');"
            + " pU.fetchtocache(pU.addUItoURL('/Fin_BankAccPopJS.jsp?rpMode=1&foroffline=1'),'/Fin_BankAccPopJS.cachehtml');\n"
            + " pU.offlinepostpagedata.push('/Fin_BankAccPopJS.cachehtml');"
            + "pU.fetchtocache(pU.addUItoURL('/Supp_PopJS.jsp'));\n"
            + " pU.offlinepages.push('/Supp_PopJS.jsp');"
            + " pU.fetchtocache(pU.addUItoURL('/Supp_PopJS.jsp?rpMode=1&foroffline=1'),'/Supp_PopJS.cachehtml');\n"
            + " pU.offlinepostpagedata.push('/Supp_PopJS.cachehtml');");
        // Class and subject pickers are cached only for customerType 2.
        if (settings.customerType == 2) {
            appendString(builder, "pU.fetchtocache(pU.addUItoURL('/Class_PopJS.jsp'));\n"
                + " pU.offlinepages.push('/Class_PopJS.jsp');"
                + " pU.fetchtocache(pU.addUItoURL('/Class_PopJS.jsp?rpMode=1&foroffline=1'),'/Class_PopJS.cachehtml');\n"
                + " pU.offlinepostpagedata.push('/Class_PopJS.cachehtml');"
                + "pU.fetchtocache(pU.addUItoURL('/Subject_PopJS.jsp'));\n"
                + " pU.offlinepages.push('/Subject_PopJS.jsp');"
                + " pU.fetchtocache(pU.addUItoURL('/Subject_PopJS.jsp?rpMode=1&foroffline=1'),'/Subject_PopJS.cachehtml');\n"
                + " pU.offlinepostpagedata.push('/Subject_PopJS.cachehtml');");
        }
        appendString(builder, " pU.pingtocache('/res/css/invoice_new.css');\n"
            + " pU.pingtocache('/res/css/print_line_pos.css');\n"
            + " pU.pingtocache('/res/css/printinvoice.css');\n"
            + " pU.pingtocache('/res/js/invoice.js?sn=1');\n"
            + " pU.pingtocache('/res/js/invoice_mobile.js?sn=3');\n");
        appendString(builder, " pU.syncindexdb();\n");
        // The deferred block waits 500 ms for pages loaded for the offline cache and 10 s
        // otherwise.
        appendString(builder, "  } ," + (shortDelay ? "500" : "10000") + ");");
        appendString(builder, "</script>");
    }

    /**
     * Writes one <URS I=… Q=…/> element per stock row at the session location that changed since
     * LastUpdate. Nothing is written unless LastUpdate is a plain number such as 123456 or 12.5,
     * which is what lets it go into the query as a number. Quantities carry their measure.
     */
    public static void writeStockUnits(DbConnector db, SessionSettings settings, HttpServletRequest request, StringBuilder builder) {
        try {
            String updatedAtRaw = getRequestValue(request, "LastUpdate");
            if (isBlank(updatedAtRaw)) {
                return;
            }
            // only a numeric unix timestamp may go into the query
            if (!updatedAtRaw.isEmpty() && !updatedAtRaw.matches("\\d+(\\.\\d+)?")) {
                return;
            }
            Map map = new HashMap();
            if (isNotBlank(updatedAtRaw)) {
                map.put("LastUpdate", updatedAtRaw);
            }
            map.put("LocationID", settings.getLocationId() + "");
            ResultSetWrapper rs = db.query("SELECT " + SqlBuilder.stockUnitsQuery(map));
            while (rs.next()) {
                builder.append(
                    "<URS I=\"" + rs.getString("ID") + "\" "
                    + "Q=\"" + formatNumberWithMeasure(rs.getRoundedDouble("UnitsInStock"), 2, rs.getString("Measure")) + "\" "
                    + "/>"
                );
            }
            rs.refreshRows();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Adds to each row the global-currency price, SellingPrice × ToGCRate, and the native price,
     * each with its currency symbol. The global symbol is the currency at index 0. Rows follow the
     * user's warehouse restriction when UsersAttachedToWareHouse is 1.
     */
    public static void writePricedStockUnits(DbConnector db, SessionSettings settings, HttpServletRequest request, StringBuilder builder) {
        try {
            String updatedAtRaw = getRequestValue(request, "LastUpdate");
            if (isBlank(updatedAtRaw)) {
                return;
            }
            // only a numeric unix timestamp may go into the query
            if (!updatedAtRaw.isEmpty() && !updatedAtRaw.matches("\\d+(\\.\\d+)?")) {
                return;
            }
            Map map = new HashMap();
            if (isNotBlank(updatedAtRaw)) {
                map.put("LastUpdate", updatedAtRaw);
            }
            map.put("LocationID", settings.getLocationId() + "");
            if (settings.getSettingInt("UsersAttachedToWareHouse") == 1) {
                map.put("AllowedUserID", settings.getUserId() + "");
            }
            ResultSetWrapper rs = db.query(
                "SELECT `SellingPrice`*`ToGCRate` as `SellingPriceGlobal` , " + SqlBuilder.pricedStockQuery(map)
            );
            while (rs.next()) {
                builder.append(
                    "<US I=\"" + rs.getString("ID") + "\" "
                    + "Q=\"" + formatNumberWithMeasure(rs.getRoundedDouble("UnitsInStock"), 2, rs.getString("Measure")) + "\" "
                    + "PG=\"" + formatAmount(rs.getRoundedDouble("SellingPriceGlobal")) + "\" "
                    + "CG=\"" + settings.getCurrencyHtmlEntityAt(0) + "\" "
                    + "P=\"" + formatAmount(rs.getRoundedDouble("SellingPrice")) + "\" "
                    + "C=\"" + settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + "\" "
                    + "/>"
                );
            }
            rs.refreshRows();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Writes one <UC/> element per picker-table row updated since LastUpdate, with last
     * transaction date, balance, credit limit and a red or green flag. For customerType 1 with
     * PointAccuSystem on, a PointToDiscountRate of 100=5 gives PointValue = PointBal / 100 × 5, so
     * 250 points show 12.5.
     */
    public static void writeCustomerBalances(DbConnector db, SessionSettings settings, HttpServletRequest request, StringBuilder builder) {
        try {
            String updatedAtRaw = getRequestValue(request, "LastUpdate");
            if (isBlank(updatedAtRaw)) {
                return;
            }
            // only a numeric unix timestamp may go into the query
            if (!updatedAtRaw.isEmpty() && !updatedAtRaw.matches("\\d+(\\.\\d+)?")) {
                return;
            }
            // With points off the rate is 1 and the value 0, so PointValue is always 0.
            int pointRate = 1;
            int pointValue = 0;
            if (settings.getSettingInt("PointAccuSystem") == 1) {
                String pointDiscountRate = settings.getSettingString("PointToDiscountRate");
                // The setting must hold two integers joined by =, such as 100=5.
                String[] pr = pointDiscountRate.split("=");
                pointRate = parseIntStripped(pr[0]);
                pointValue = parseIntStripped(pr[1]);
            }
            ResultSetWrapper rs = db.query(
                "SELECT `ID`" + (
                    settings.customerType == 1
                        ? ",(`PointBal`/" + pointRate + ")*" + pointValue + " as `PointValue`"
                        : ""
                ) + ",`LastTransDate`,`CurrentBal`,`CreditLimit` FROM `" + settings.getPickerTable()
                + "` where  `LastUpdate`>=" + (updatedAtRaw.isEmpty() ? "CURRENT_TIMESTAMP" : "FROM_UNIXTIME(" + updatedAtRaw + ")")
            );
            while (rs.next()) {
                builder.append(
                    "<UC I=\"" + rs.getString("ID") + "\" "
                    + "LD=\"" + rs.getString("LastTransDate") + "\" "
                    + "CB=\"" + settings.getCurrencyHtmlEntityAt(0) + " " + formatNumber(rs.getRoundedDouble("CurrentBal"), 2) + "\" "
                    + "CL=\"" + settings.getCurrencyHtmlEntityAt(0) + " " + formatNumber(rs.getRoundedDouble("CreditLimit"), 2) + "\" "
                    + "IDC=\"" + (rs.getRoundedDouble("CurrentBal") < 0.00 ? "red" : "green") + "\" "
                    + (
                        settings.customerType == 1
                            ? "PB=\"" + rs.getRoundedDouble("PointValue") + "\" "
                            : ""
                    )
                    + "/>"
                );
            }
            rs.refreshRows();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Same as the customer writer for suppliers, reading SCurrentBal, with no point value.
     */
    public static void writeSupplierBalances(DbConnector db, SessionSettings settings, HttpServletRequest request, StringBuilder builder) {
        try {
            String updatedAtRaw = getRequestValue(request, "LastUpdate");
            if (isBlank(updatedAtRaw)) {
                return;
            }
            // only a numeric unix timestamp may go into the query
            if (!updatedAtRaw.isEmpty() && !updatedAtRaw.matches("\\d+(\\.\\d+)?")) {
                return;
            }
            ResultSetWrapper rs = db.query(
                "SELECT `ID`,`LastTransDate`,`SCurrentBal`,`CreditLimit` FROM `suppliers`"
                + " where  `LastUpdate`>=" + (updatedAtRaw.isEmpty() ? "CURRENT_TIMESTAMP" : "FROM_UNIXTIME(" + updatedAtRaw + ")")
            );
            while (rs.next()) {
                builder.append(
                    "<USU I=\"" + rs.getString("ID") + "\" "
                    + "LD=\"" + rs.getString("LastTransDate") + "\" "
                    + "CB=\"" + settings.getCurrencyHtmlEntityAt(0) + " " + formatNumber(rs.getRoundedDouble("SCurrentBal"), 2) + "\" "
                    + "CL=\"" + settings.getCurrencyHtmlEntityAt(0) + " " + formatNumber(rs.getRoundedDouble("CreditLimit"), 2) + "\" "
                    + "IDC=\"" + (rs.getRoundedDouble("SCurrentBal") < 0.00 ? "red" : "green") + "\" "
                    + "/>"
                );
            }
            rs.refreshRows();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Splits a quantity into the largest unit and a remainder in the base measure. Factors
     * multiply as the list goes on: with "12_dozen,10_box", 250 pcs gives factor 12 and then 120,
     * so 2 box and 10 pcs. Only the last factor reached counts. A factor that multiplies to 0
     * stops the loop and keeps the previous values, and an empty factor list gives the plain
     * quantity.
     */
    public static String formatQuantityWithUnits(double qty, String measure, String conversionFactor) {
        if (!conversionFactor.isEmpty()) {
            double remaining = qty;
            String curmeasure = measure;
            int value = 0;
            int factor = 1;
            String[] rates = conversionFactor.split(",");
            for (String rate : rates) {
                String[] rateparts = rate.split("_");
                factor *= parseIntStripped(rateparts[0]);
                if (factor == 0) {
                    break;
                }
                curmeasure = rateparts[1];
                // qty is cast to int before dividing, so 25.5 pcs at 12 gives 2 whole units, while
                // % on the double keeps a remainder of 1.5.
                value = (int) qty / factor;
                remaining = qty % factor;
            }
            return (formatAmountSuffix(value, curmeasure) + ' ' + formatAmountSuffix(remaining, measure));
        } else {
            return (formatAmountSuffix(qty, measure));
        }
    }

    /**
     * Shows the quantity in the largest unit that divides it exactly. With "12_dozen,10_box", 24
     * gives 2 dozen, 240 gives 2 box, and 30 stays 30 in the base measure. When getstocklevel is
     * given, it receives the chosen factor and unit name, or only the base measure when no unit
     * fits.
     */
    public static String formatQuantityRecorded(double qty, String measure, String conversionFactor, IntCounter getstocklevel) {
        if (!conversionFactor.isEmpty()) {
            double retQty = qty;
            String curmeasure = measure;
            if (getstocklevel != null) {
                getstocklevel.setName(curmeasure);
            }
            int factor = 1;
            String[] rates = conversionFactor.split(",");
            for (String rate : rates) {
                String[] rateparts = rate.split("_");
                factor *= parseIntStripped(rateparts[0]);
                if (factor == 0) {
                    break;
                }
                if ((qty % factor) == 0) {
                    curmeasure = rateparts[1];
                    retQty = (qty / factor);
                    if (getstocklevel != null) {
                        getstocklevel.setValue(factor);
                        getstocklevel.setName(curmeasure);
                    }
                }
            }
            return (formatAmountSuffix(retQty, curmeasure));
        } else {
            return (formatAmountSuffix(qty, measure));
        }
    }

    /**
     * Like formatQuantityRecorded, but returns only the number with two decimals and gives
     * getstocklevel the factor and a one-option unit select. Index starts at 1 with the base
     * measure. Once the factor becomes 0 it stays 0, so every later rate is skipped.
     */
    public static String formatQuantityOption(double qty, String measure, String conversionFactor, RowValues getstocklevel) {
        if (getstocklevel != null) {
            getstocklevel.index = 1;
            getstocklevel.first = measure;
        }
        if (!conversionFactor.isEmpty()) {
            double retQty = qty;
            int factor = 1;
            String[] rates = conversionFactor.split(",");
            for (String rate : rates) {
                String[] rateparts = rate.split("_");
                factor *= parseIntStripped(rateparts[0]);
                if (factor == 0) {
                    continue;
                }
                if ((qty % factor) == 0) {
                    if (getstocklevel != null) {
                        getstocklevel.index = factor;
                        getstocklevel.first = "<select style='max-width: 50px;'><option value='" + factor + "'>" + rateparts[1] + "</option></select>";
                    }
                    retQty = (qty / factor);
                }
            }
            return (formatNumber(retQty, 2));
        } else {
            return (formatNumber(qty, 2));
        }
    }

    /**
     * Any value as text (a number as Java prints it); "" for null.
     */
    public static String toSafeString(Object obj) {
        if (obj == null) {
            return "";
        }
        try {
            return obj + "";
        } catch (Exception e) {
        }
        return "";
    }

    public static String joinWithBreaks(SessionSettings settings, String str) {
        // The translated label, followed by its Arabic text after a line break when Arabic
        // printouts are on.
        return (translateLabel(settings, str, "<br/>"));
    }

    public static String joinWithSpaces(SessionSettings settings, String str) {
        // Same, with a space as the separator.
        return (translateLabel(settings, str, " "));
    }




    // Returns the label's translation; with Arabic printouts on, known labels also get
    // the Arabic text appended after the given separator.
    public static String translateLabel(SessionSettings settings, String label, String _default) {
        if (label != null &&!label.isEmpty()) {
            if(!settings.arabicPrintouts ) return translate(settings, label);

            String output="";
            // Matching ignores case. Labels not listed, and "total amount", whose entry is empty,
            // get the plain translation only.
            switch(label.toLowerCase()){

                case "payment receipt":
                    output = "إيصال الدفع";
                    break;
                case "payment voucher":
                    output = "قسيمة دفع";
                    break;
                case "debit journal":
                case "debit note":
                    output = "بيان بالخصم";
                    break;
                case "credit journal":
                case "credit note":
                    output = "اشعار دائن";
                    break;
                case "bill":
                case "credit invoice":
                case "cash invoice":
                case  "invoice":
                    output = "فاتورة";
                    break;
                case  "description":
                    output = "وصف";
                    break;
                case  "warehouse":
                    output = "مستودع";
                    break;
                case "shop":
                    output = "محل";
                    break;
                case  "total qty":
                    output = "إجمالي الكمية";
                    break;
                case  "qty":
                    output = "الكمية";
                    break;
                case "disc":
                case "disc %":
                case "discount":
                    output = "تخفيض";
                    break;
                case "unit price":
                    output = "سعر الوحدة";
                    break;
                case "price":
                    output = "سعر";
                    break;
                case "amount":
                    output = "كمية";
                    break;
                case "inclusive":
                case "incl price":
                case "incl":
                    output = "شامل";
                    break;
                case "items":
                    output = "أغراض";
                    break;
                case "items-qty":
                    output = "أغراالكميةض";
                    break;
                case "tax":
                case "vat":
                case "ctax":
                    output = "شامضريبة";
                    break;
                case "withholding-tax":
                    output = " ضريبةتجميد الضرائب";
                    break;
                case "sub total":
                    output = "المجموع الفرعي";
                    break;
                case "total amount":
                    output = "";
                    break;
                case "total":
                    output = "المجموع";
                    break;
                case "paid":
                    output = " مدفوع";
                    break;
                case "change":
                    output = " يتغير";
                    break;
                case  "mode of payment":
                case "payment mode":
                case "mode":
                    output = " طريقة الدفع";
                    break;
                case "being payment for":
                    output = "يجري الدفع مقابل";
                    break;
                case "debit":
                    output = "دَين";
                    break;
                case "credit":
                    output = "ائتمان";
                    break;
                case "total credit":
                    output = "إجمالي الائتمان";
                    break;
                case "total debit":
                    output = "إجمالي الخصم";
                    break;
                case "amount in words":
                    output = " المبلغ بالكلمات";
                    break;
                case "user":
                    output = "مستخدم";
                    break;
                case "date":
                    output = "تاريخ";
                    break;
                case "address":
                    output = "عنوان";
                    break;
                case "company":
                    output = "شركة";
                    break;
                case "company name":
                    output = "اسم الشركة";
                    break;
                case  "phone number":
                case "mobile":
                case "mobile number":
                    output = "رقم التليفون";
                    break;
                case "customer":
                    output = "عميل";
                    break;
                case "customer name":
                    output = "اسم الزبون";
                    break;
                case "name":
                    output = "اسم";
                    break;
                case "contact name":
                    output = "اسم جهة الاتصال";
                    break;
                case "prepared by":
                    output = "أُعدت بواسطة";
                    break;
                case "prepared for":
                    output = "أعدت ل";
                    break;
                case "current balance":
                case "balance":
                    output = " توازن";
                    break;
                case "balance c/d":
                case "balance carried down":
                    output = "التوازن المرحل";
                    break;
                case "balance b/f":
                case "balance brought forward":
                    output = "الرصيد المرحل";
                    break;
                case "total transactions":
                    output = "إجمالي المعاملات";
                    break;
                case "duration of time":
                    output = "مدة من الزمن";
                    break;
                case "supplier":
                    output = "المورد";
                    break;
                case "vendor":
                    output = "بائع";
                    break;
                case "entry date":
                    output = "موعد الدخول";
                    break;
                case "transaction date":
                    output = "تاريخ الصفقة";
                    break;
                case "ref no":
                case "refno":
                case "reference number":
                    output = "رقم المرجع";
                    break;
                case "remarks":
                    output = "ملاحظات";
                    break;
                case "purpose":
                    output = "غاية";
                    break;
                case "payer":
                    output = "دافع";
                    break;
                case "payment received by":
                case "received by":
                    output = "استلمت من قبل";
                    break;
                case "payment made by":
                case "made by":
                    output = "مصنوع بواسطة";
                    break;
                case "bank name":
                    output = "اسم البنك";
                    break;
            }
            // With Arabic printouts on, "Total" gives translate("Total"), the separator, then its
            // Arabic entry. A null or empty label gives "".
            return output.isEmpty() ? translate(settings, label) : (translate(settings, label) +_default+output);
        }
        return "";
    }

    /**
     * At call sites T is inferred as RuntimeException, so the compiler accepts the call without a
     * throws clause. The cast is erased at run time, so the original checked exception is thrown
     * unchanged.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T { throw (T)e; }

    // ---------------------------------------------------------------- admin

    /** True when the text is a whole number (digits with an optional sign). */
    public static boolean isNumeric(String value) {
        // " -7 " is true after trimming, while "1.5", "" and null are false.
        return value != null && value.trim().matches("[-+]?\\d+");
    }

    public static boolean containsObjectValue(Object value, Object[] values) {
        // Uses equals, so Integer 1 does not match Long 1 or the string "1"; a null array gives
        // false.
        return values != null && java.util.Arrays.asList(values).contains(value);
    }

    /** The position of value in values, or -1. */
    public static int indexOfValue(String[] values, String value) {
        // Exact, case-sensitive comparison; a null value finds the first null entry.
        return values == null ? -1 : java.util.Arrays.asList(values).indexOf(value);
    }

    /** True when the posted user id is the given user's. */
    public static boolean isSameUser(String userId, int uid) {
        // " 7" matches uid 7, and null never matches.
        return String.valueOf(uid).equals(userId == null ? "" : userId.trim());
    }

    /** True when a name occurs twice (ignoring case and blanks around it); empty entries are skipped. */
    public static boolean hasDuplicates(String[] values) {
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (String v : values == null ? new String[0] : values) {
            // "Ann" and " ann " count as the same name, while null and blank entries are skipped.
            if (v != null && !v.isBlank() && !seen.add(v.trim().toUpperCase())) return true;
        }
        return false;
    }

    /** Upper case; null gives "". */
    public static String toUpper(String text) {
        // Upper-casing uses the default locale.
        return text == null ? "" : text.toUpperCase();
    }

    /** Stores the uploaded "Photo" image as the company's own file (ClientRes); its name, or "". */
    public static String uploadImageDefault(HttpServletRequest request, SessionSettings settings, boolean randomName) {
        // 1024 × 200 = 204,800 is passed as uploadImage's size argument.
        return uploadImage(request, settings, "Photo", "ClientRes", 1024 * 200, randomName);
    }

    /** Stores the image uploaded under field with the item images (products); its name, or "". */
    public static String getUploadFileName(HttpServletRequest request, SessionSettings settings, String field, boolean randomName) {
        // Same size argument, stored under products.
        return uploadImage(request, settings, field, "products", 1024 * 200, randomName);
    }

    public static void appendDomainField(StringBuilder sb, SessionSettings settings, String name, String value, String label, boolean required) {
        // Form group around a required-aware domain input of width 100.
        writeFormGroupStart(sb, settings, label, required);
        writeDomainInputRequired(sb, settings, name, value, "100", required);
        writeFormGroupEnd(sb, settings);
    }

    /** Zips the files of a folder (paths relative to it) into zipFile. */
    public static void zipFolder(String folder, String zipFile) throws java.io.IOException {
        // Top-level files are added as files, and subfolders through addFolder, which brings their
        // contents. A missing folder makes listFiles return null, and then nothing is added.
        try (net.lingala.zip4j.ZipFile zip = new net.lingala.zip4j.ZipFile(zipFile)) {
            java.io.File[] files = new java.io.File(folder).listFiles();
            for (java.io.File file : files == null ? new java.io.File[0] : files) {
                if (file.isDirectory()) zip.addFolder(file); else zip.addFile(file);
            }
        }
    }

    /** Writes inputFile into the AES-encrypted zip outputFile with the key as password; false on failure. */
    public static boolean encryptWithKey(String inputFile, String outputFile, String key) {
        // AES encryption is switched on for the entry, with the key's characters as the zip
        // password.
        net.lingala.zip4j.model.ZipParameters p = new net.lingala.zip4j.model.ZipParameters();
        p.setEncryptFiles(true);
        p.setEncryptionMethod(net.lingala.zip4j.model.enums.EncryptionMethod.AES);
        try (net.lingala.zip4j.ZipFile zip = new net.lingala.zip4j.ZipFile(outputFile, key.toCharArray())) {
            zip.addFile(new java.io.File(inputFile), p);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** Extracts the zip inputFile written by encryptWithKey into the folder outputDir; false on failure. */
    public static boolean decryptWithKey(String inputFile, String outputDir, String key) {
        // The same key must be given that encryptWithKey used. A wrong key or bad file gives
        // false.
        try (net.lingala.zip4j.ZipFile zip = new net.lingala.zip4j.ZipFile(inputFile, key.toCharArray())) {
            zip.extractAll(outputDir);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    // ---- finance: helpers only the finance pages call

    /** The time part of "yyyy-MM-dd HH:mm:ss" ("" when the value has none). */
    public static String timePart(String dateTime) {
        // "yyyy-MM-dd HH:mm:ss" gives "HH:mm:ss", and an ISO value with T works too. A value with
        // neither separator gives "".
        if (dateTime == null) return "";
        String s = dateTime.trim();
        int i = s.indexOf(' ');
        if (i < 0) i = s.indexOf('T');
        return i < 0 ? "" : s.substring(i + 1);
    }

    /** A company's code for catalog numbers: the letters and digits of its name, upper-cased. */
    public static String getCompanyCode(String companyName) {
        // Only ASCII letters and digits are kept, so "ab-c 1" gives "ABC1".
        return companyName == null ? "" : companyName.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
    }
    /** The value with two decimals and the suffix, e.g. "12.50%". */
    public static String formatPercent(double value, String suffix) {
        // 12.5 with "%" gives "12.50%", given formatNumber's two decimal places.
        return formatNumber(value, 2) + suffix;
    }

    /** A report cell holding a number, formatted as formatPercent does. */
    public static String formatAmountStr(String value, String suffix) {
        // The cell text is parsed with parseDoubleSafe before formatting.
        return formatPercent(parseDoubleSafe(value), suffix);
    }

    /** A report cell holding a number, as money in the currency. */
    public static String formatMoneyStr(String value, String currencySymbol) {
        // The cell text is parsed with parseDoubleSafe and then formatted by formatMoney.
        return formatMoney(parseDoubleSafe(value), currencySymbol);
    }

    /** Notes a mail the daily reports mailer sent, or why it failed, in the server log. */
    public static void logMailEntry(SessionSettings settings, DbConnector db, String to, String bcc, String subject, String from, String replyTo, String status) {
        // Only prints a timestamped line to standard output; nothing is written to the database.
        System.out.println(DbConnector.getTimestamp() + " MAIL " + status + " to " + to + (isNotBlank(bcc) ? " bcc " + bcc : "") + " from " + from + " : " + subject);
    }

    // ---- stock: names the stock pages call for helpers above
    public static String escapeAttr(String text) { return escapeAttribute(text); }
    public static String csvSafe(String value) { return escapeCsv(value); }
    public static String trimCell(String text) { return trimValue(text); }
    public static boolean isNotEmptyText(String s) { return isNotEmpty(s); }
    public static boolean isMissingAmount(double d) { return isMissing(d); }
    public static String cacheImageUrl(String url, SessionSettings settings, boolean throwOnError) { return downloadThumbnail(url, settings, throwOnError); }
    /**
     * Alias of getToGcRate, differing only in the letter case of its name.
     */
    public static float getToGCRate(HttpServletRequest request, SessionSettings settings, int fromCurrency) { return getToGcRate(request, settings, fromCurrency); }
    public static void writeFormOpenAttributes(StringBuilder sb, SessionSettings settings, String formId, String... attrs) { appendFormOpen(sb, settings, formId, attrs); }
    public static void writeAutoSubmitFields(StringBuilder sb, SessionSettings settings, String formId, String... attrs) { appendFormOpen(sb, settings, formId, attrs); }
    public static void appendFilterFields(HttpServletRequest request, StringBuilder sb, SessionSettings settings) { appendDefaultDateRange(request, sb, settings); }
    public static void writePopupSelector(StringBuilder sb, SessionSettings settings, String popupClass, String name, String label, String... attrs) { appendPopupPicker(sb, settings, popupClass, name, null, label, false, false, "", attrs); }
    public static int arrayCount(String[] items) { return countItems(items); }
    public static int countFields(String[] items) { return countItems(items); }
    public static int countPeriods(String[] items) { return countItems(items); }
    public static int lastIndexOfArray(String[] items) { return countItems(items); }
    public static String cleanItem(String value) { return trimValue(value); }
    public static String convertDateWithOffset(String zone, String date, String time) { return convertDateZone(zone, date, time); }
    public static String csvValue(String value) { return escapeCsv(value); }
    public static String escapeCsvValue(String value) { return escapeCsv(value); }
    public static String escapeJsonValue(String text) { return escapeJsonString(text); }
    public static String currentTimeText() { return nowTimeString(); }
    public static String dateLabelWithZone(String zone, String time) { return formatTime(zone, time); }
    public static String dateValueWithZone(String zone, String date, String time) { return dateWithOffset(zone, date, time); }
    public static String formatFieldValue(String zone, String date, String time) { return dateWithOffset(zone, date, time); }
    public static String dateParamOrEmpty(HttpServletRequest request, SessionSettings settings, String name) { return getDateParam(request, settings, name); }
    public static String datePartOf(String dateTime) { return datePart(dateTime); }
    public static String toSqlDate(String dateTime) { return datePart(dateTime); }
    public static String decodeText(String value) { return decodeValue(value); }
    public static String normalizeText(String items) { return normalizeItems(items); }
    public static String formatCurrencyAmount(double value, String symbol) { return formatAmountHtml(value, symbol); }
    public static String formatMoneyAmount(double value, String symbol) { return formatAmountHtml(value, symbol); }
    public static String formatMoneyWithCurrency(double value, String symbol) { return formatAmountHtml(value, symbol); }
    public static String formatNumberSymbol(double value, String symbol) { return formatAmountHtml(value, symbol); }
    public static String formatNumberUnit(double qty, int decimals, String measure) { return formatNumberWithMeasure(qty, decimals, measure); }
    public static String formatQty(double qty, int decimals) { return formatQuantity(qty, decimals); }
    public static String formatQuantityDigits(double qty, int decimals) { return formatQuantity(qty, decimals); }
    public static String formatQuantityUnit(double qty, String measure) { return formatQuantity(qty, measure); }
    public static String formatStockQty(double qty, String measure) { return formatQuantity(qty, measure); }
    public static String writeUnits(double qty, String measure) { return formatQuantity(qty, measure); }
    public static String formatUnitCount(String qty) { return formatQuantity(qty); }
    public static String formatDateInZoneFormat(String zone, String pattern, String value) { return formatDateTime(zone, pattern, value); }
    public static String formatDateTimeCell(String zone, String pattern, String value) { return formatDateTime(zone, pattern, value); }
    public static String formatDateTimeWithOffset(String zone, String pattern, String value) { return formatDateTime(zone, pattern, value); }
    public static String formatRegisteredDate(String zone, String pattern, String value) { return formatDateTime(zone, pattern, value); }
    public static String formatDateRange(String zone, String pattern, String date, String time) { return formatDateTime(zone, pattern, date, time); }
    public static String formatProducedDate(String zone, String pattern, String date, String time) { return formatDateTime(zone, pattern, date, time); }
    public static String formatPurchaseDate(String zone, String pattern, String date, String time) { return formatDate(zone, pattern, date, time); }
    public static String generateTempId() { return randomSuffix(); }
    public static String getParamValue0(HttpServletRequest request, String name) { return getParamValue(request, name); }
    public static String getParamAsString(HttpServletRequest request, String name) { return getParamValue(request, name); }
    public static String getQueryParam(HttpServletRequest request, String name) { return getParamValue(request, name); }
    public static String peekParam(HttpServletRequest request, String name) { return getRawParam(request, name); }
    public static String readTextParam(HttpServletRequest request, String name) { return getTextParam(request, name); }
    public static String readOptionalParam(HttpServletRequest request, String name) { return getOptionalParam(request, name); }
    public static String readLocationParam(HttpServletRequest request, String name) { return getLocationParam(request, name); }
    public static double getDoubleArg(HttpServletRequest request, String name) { return getDoubleParam(request, name); }
    public static double getDoubleInput(HttpServletRequest request, String name) { return getDoubleParam(request, name); }
    public static int getIntFieldParam(HttpServletRequest request, String name) { return getIntParam(request, name); }
    public static int getIntRequest(HttpServletRequest request, String name) { return getIntParam(request, name); }
    public static int getRequestIntParam(HttpServletRequest request, String name) { return getIntParam(request, name); }
    public static int getRequestIntValue(HttpServletRequest request, String name) { return getIntParam(request, name); }
    public static String labelOf(SessionSettings settings, String text) { return translate(settings, text); }
    public static String markTranslatable(SessionSettings settings, String text) { return translate(settings, text); }
    public static boolean isParamSet(String s) { return isNotBlank(s); }
    public static boolean isNotEmptyValue(String s) { return isNotBlank(s); }
    public static boolean isNotBlankValue(String s) { return isNotBlank(s); }
    public static boolean isNullString(String s) { return isBlank(s); }
    public static boolean stripHtmlTags(int id) { return isEmptyId(id); }
    public static boolean isInvalidId(int id) { return isEmptyId(id); }
    public static boolean isInvalidValue(int id) { return isEmptyId(id); }
    public static boolean isLastSid(String a, String b) { return isSameValue(a, b); }
    public static boolean stringsEqual(String a, String b) { return isSameValue(a, b); }
    public static boolean isTypeOf(String a, String b) { return isSameText(a, b); }
    public static double toDouble(String value) { return parseDoubleValue(value); }
    public static String toSafeHtml(String text) { return escapeHtml(text); }
    public static String toSafeText(String text) { return escapeHtml(text); }
    public static String truncateValue(String text, int maxLength) { return truncateText(text, maxLength); }
    public static String trimTrailingComma(String value, char c) { return removeTrailing(value, c); }
    public static String[] splitLines(String delimiter, String text) { return splitBy(delimiter, text); }
    public static String randomDigitsString(int length) { return randomDigits(length); }
    public static String nowDateTimeFor(String zone) { return formatDateTimeLocal(zone); }
    public static String stripNonAlnumSpace(String name) { return sanitizeColumnName(name); }
    public static void ensureSettings(HttpServletRequest request, DbConnector db, SessionSettings settings) { loadSettings(request, db, settings); }
    public static void loadPageSettings(HttpServletRequest request, DbConnector db, SessionSettings settings) { loadSettings(request, db, settings); }
    public static void checkCsrf(HttpServletRequest request, DbConnector db, SessionSettings settings) { checkCsrfToken(request, db, settings); }
    public static void checkPostToken(HttpServletRequest request, DbConnector db, SessionSettings settings) { checkCsrfToken(request, db, settings); }
    public static void validateRequestSubmission(HttpServletRequest request, DbConnector db, SessionSettings settings) { checkCsrfToken(request, db, settings); }
    public static void verifyRequestToken(HttpServletRequest request, DbConnector db, SessionSettings settings) { checkCsrfToken(request, db, settings); }
    public static void logDbActivity(HttpServletRequest request, DbConnector db, SessionSettings settings) { recordAction(request, db, settings); }
    public static void recordActivity(HttpServletRequest request, DbConnector db, SessionSettings settings) { recordAction(request, db, settings); }
    public static void appendLogActivity(HttpServletRequest request, SessionSettings settings, DbConnector db, String event) { logActivity(request, settings, db, event); }
    public static void appendInfoMessage(HttpServletRequest request, SessionSettings settings, DbConnector db, String event) { logActivity(request, settings, db, event); }
    public static void logLastSql(SessionSettings settings, String sql) { logDebug(settings, sql); }
    public static void logSqlStatement(SessionSettings settings, String sql) { logDebug(settings, sql); }
    public static void logSqlErrorAs(String sql, java.sql.SQLException e, SessionSettings settings, String info) { logSqlFailure(sql, e, settings, info); }
    public static QueryInfo createQueryInfo(HttpServletRequest request, SessionSettings settings) { return createPager(request, settings); }
    public static QueryInfo buildQueryInfo(HttpServletRequest request, SessionSettings settings) { return createPager(request, settings); }
    public static String totalsRowHtml(SessionSettings settings, String label, String value) { return totalsHtml(settings, label, value); }
    public static String summaryRow(SessionSettings settings, QueryInfo pager, String label, String value) { return pagerTotalsHtml(settings, pager, label, value); }
    public static String tableHtml(String[][] table) { return buildTable(table); }
    public static String tableToHtml(String[][] table) { return buildTable(table); }
    public static String renderTable(String[][] table) { return buildTable(table); }
    public static void checkAnyModuleAccess(HttpServletRequest request, SessionSettings settings, DbConnector db, String modules, boolean record) { checkModulePrivilege(request, settings, db, modules, record, true); }
    public static void checkInsertAllowed(DbConnector db, SessionSettings settings, String table, String label) { checkRecordLimit(db, settings, table, label); }
    public static String countToString(int count) { return formatCount(count); }
    public static void appendPopupSearchBox(StringBuilder sb, SessionSettings settings, String popupName, String popupId, String action) { popupSearchBox(sb, settings, popupName, popupId, action); }
    public static void appendSearchFormFooter(StringBuilder sb, SessionSettings settings) { searchFormFooter(sb, settings); }
    public static String resolveLocationId(HttpServletRequest request, SessionSettings settings, DbConnector db) { return locationFilter(request, settings, db); }
    public static boolean isLastIntake(int a, int b) { return a == b; }
    public static boolean intEquals(int a, int b) { return a == b; }
    public static boolean isTruthyFlag(int flag) { return flag == 1; }
    public static double quantityValue(double qty) { return qty; }
    /**
     * BigDecimal.valueOf uses the double's shortest decimal text, so 2.675 rounds HALF_UP to 2.68,
     * where new BigDecimal(2.675) would give 2.67.
     */
    public static double roundAmount(double value, int places) { return java.math.BigDecimal.valueOf(value).setScale(places, java.math.RoundingMode.HALF_UP).doubleValue(); }
    public static double roundDoubleTo(double value, int places) { return roundAmount(value, places); }
    public static String removeChar(String value, char c) { return trimChar(value, c); }
    /**
     * Returns the first position of id, or -1 when missing or when ids is null.
     */
    public static int indexOfId(int[] ids, int id) {
        for (int i = 0; ids != null && i < ids.length; i++) {
            if (ids[i] == id) return i;
        }
        return -1;
    }
    public static void addCustomFieldFilters(String table, int option, ResultSetWrapper rs, HttpServletRequest request, StringBuilder sb, SessionSettings settings, DbConnector db) { renderCustomFieldsForTable(table, option, rs, request, sb, settings, db); }
    public static String customFieldCriteria(String table, int option, ResultSetWrapper rs, HttpServletRequest request, StringBuilder sb, SessionSettings settings, DbConnector db) { return buildCustomFieldClauseForTable(table, option, rs, request, sb, settings, db); }
    public static boolean hasCustomFields(String table, int option, ResultSetWrapper rs, HttpServletRequest request, StringBuilder sb, SessionSettings settings, DbConnector db) { return hasVisibleCustomFields(table, option, rs, request, sb, settings, db); }
    public static boolean shouldShowSection(String table, int option, ResultSetWrapper rs, HttpServletRequest request, StringBuilder sb, SessionSettings settings, DbConnector db) { return hasVisibleCustomFields(table, option, rs, request, sb, settings, db); }
    public static void appendCustomFieldValues(SessionSettings settings, StringBuilder sb, int rpMode, ResultSetWrapper rs, String[] columns, String[] types) { writeResultColumns(settings, sb, rpMode, rs, columns, types); }
    public static void prepareQuery(SessionSettings settings, DbConnector db, QueryInfo pager, String sql) { computeTotals(settings, db, pager, sql); }
    public static String computeTotalsXml(SessionSettings settings, DbConnector db, QueryInfo pager, String sql) { return buildPageNavXml(settings, db, pager, sql); }
    public static String totalsHtml(SessionSettings settings, QueryInfo pager, String label, String value) { return pagerTotalsHtml(settings, pager, label, value); }
    public static String summaryHtml(SessionSettings settings, String label, String value) { return totalsHtml(settings, label, value); }
    public static void renderOutput(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings, String title, StringBuilder sb, int rpMode) { writeOutput(request, response, db, settings, title, sb, rpMode); }
    public static String getRawRequestValue(HttpServletRequest request, String name) { return getRawParam(request, name); }
    public static double getAbsDoubleDateParam(HttpServletRequest request, String name) { return getAbsDoubleParam(request, name); }
    public static double getRoundedDoubleOf(String value) { return parseDoubleValue(value); }
    public static String translateTerm(SessionSettings settings, String text) { return translate(settings, text); }
    public static void prepareStockUsage(HttpServletRequest request, DbConnector db, SessionSettings settings) { checkCsrfToken(request, db, settings); }
    public static String formatZonedDateTime(String zone, String pattern, String value) { return formatDateTime(zone, pattern, value); }
    public static String formatDateTimeValue(String zone, String pattern, String value) { return formatDateTime(zone, pattern, value); }
    /**
     * Only an exact zero gets whenZero; any other value is formatted with the symbol.
     */
    public static String formatAmountOr(double value, String symbol, String whenZero) { return value == 0 ? whenZero : formatAmountCurrency(value, symbol); }
    public static int sizeFor(int length) { return widthForLength(length); }
    public static void writeToWriter(PrintWriter writer, StringBuilder sb) { writer.print(sb); }
    /**
     * inline true reads root plus href into the page; false writes a link element pointing at
     * href.
     */
    public static void appendStylesheet(StringBuilder sb, String href, boolean inline, String root) { sb.append(inline ? readFileOrEmpty(root + href) : "<link rel=\"stylesheet\" href=\"" + href + "\"/>"); }
    // form openings (search box or entry form by their attributes)
    public static void appendDefaultFields(StringBuilder sb, SessionSettings settings, String formId, String... attrs) { appendFormOpen(sb, settings, formId, attrs); }
    public static void appendEntryFormStart(StringBuilder sb, SessionSettings settings, String formId, String... attrs) { appendFormOpen(sb, settings, formId, attrs); }
    public static void appendFormAttributes(StringBuilder sb, SessionSettings settings, String formId, String... attrs) { appendFormOpen(sb, settings, formId, attrs); }
    public static void appendFormParams(StringBuilder sb, SessionSettings settings, String formId, String... attrs) { appendFormOpen(sb, settings, formId, attrs); }
    public static void appendPageFields(StringBuilder sb, SessionSettings settings, String formId, String... attrs) { appendFormOpen(sb, settings, formId, attrs); }
    public static void writeFormAttributes(StringBuilder sb, SessionSettings settings, String formId, String... attrs) { appendFormOpen(sb, settings, formId, attrs); }
    public static void writeSetupScript(StringBuilder sb, SessionSettings settings, String formId, String... attrs) { appendFormOpen(sb, settings, formId, attrs); }
    public static void writeCallbackScript(StringBuilder sb, SessionSettings settings, String formId, String... attrs) { appendFormOpen(sb, settings, formId, attrs); }
    public static void appendModeLink(StringBuilder sb, SessionSettings settings, String formId, String... attrs) { appendFormOpen(sb, settings, formId, attrs); }
    public static void appendFilterPanel(StringBuilder sb, SessionSettings settings, String formId, String... attrs) { appendFormOpen(sb, settings, formId, attrs); }
    public static void appendProductHeader(StringBuilder sb, SessionSettings settings, String formId, String... attrs) { appendFormOpen(sb, settings, formId, attrs); }
    public static void writePrintFilters(StringBuilder sb, SessionSettings settings, String formId, String... attrs) { appendFormOpen(sb, settings, formId, attrs); }
    public static void startSearchForm(StringBuilder sb, SessionSettings settings, String formId, String... attrs) { appendFormOpen(sb, settings, formId, attrs); }
    public static void appendFormBodyStart(StringBuilder sb, SessionSettings settings, String formId) { appendFormOpen(sb, settings, formId); }
    public static void appendScriptFields(StringBuilder sb, SessionSettings settings, String formId) { appendFormOpen(sb, settings, formId); }
    // form endings
    public static void appendCartFooter(StringBuilder sb, SessionSettings settings, String formId) { appendFooter(sb, settings, formId); }
    public static void appendFooterControls(StringBuilder sb, SessionSettings settings, String formId) { appendFooter(sb, settings, formId); }
    public static void appendSubmitButtons(StringBuilder sb, SessionSettings settings, String formId) { appendFooter(sb, settings, formId); }
    public static void appendSaveControls(StringBuilder sb, SessionSettings settings, String formId) { appendFooter(sb, settings, formId); }
    public static void appendPriceHeaders(StringBuilder sb, SessionSettings settings, String formId) { appendFooter(sb, settings, formId); }
    public static void writeStockScripts(StringBuilder sb, SessionSettings settings, String formId) { appendFooter(sb, settings, formId); }
    public static void writeFormEnd(StringBuilder sb, SessionSettings settings, String formId) { appendFooter(sb, settings, formId); }
    public static void writeFormEnd(StringBuilder sb, SessionSettings settings) { appendFooter(sb, settings); }
    /**
     * Appends the caller's buttons and closes the form and its enclosing div.
     */
    public static void appendSaveButtons(StringBuilder sb, SessionSettings settings, String formId, String buttons) { appendHtml(sb, buttons + "</form></div>"); }
    public static void appendActionButtons(StringBuilder sb, SessionSettings settings, String formId, int rpMode) { appendSearchButtons(sb, settings, formId, rpMode); }
    public static void appendCountSelect(StringBuilder sb, SessionSettings settings, String formId, int rpMode) { appendSearchButtons(sb, settings, formId, rpMode); }
    public static void appendStockHeader(StringBuilder sb, SessionSettings settings, String formId, int rpMode) { appendSearchButtons(sb, settings, formId, rpMode); }
    public static void endSearchForm(StringBuilder sb, SessionSettings settings, String formId, int rpMode) { appendSearchButtons(sb, settings, formId, rpMode); }
    public static void appendChartTargets(StringBuilder sb, SessionSettings settings, String formId, int rpMode) { appendChartTarget(sb, settings, formId, rpMode); }
    public static void writeChartTable(StringBuilder sb, SessionSettings settings, String formId, int rpMode) { writeChartContainer(sb, settings, formId, rpMode); }
    public static void writeChartSetup(StringBuilder sb, SessionSettings settings) { appendChartScripts(sb, settings); }
    // search filters
    public static void writeHiddenFilters(HttpServletRequest request, StringBuilder sb, SessionSettings settings) { appendDefaultDateRange(request, sb, settings); }
    public static void appendRequestFields(HttpServletRequest request, StringBuilder sb, SessionSettings settings) { appendDefaultDateRange(request, sb, settings); }
    public static void addDateRangeField(StringBuilder sb, SessionSettings settings) { appendDateRangeFields(sb, settings); }
    public static void appendDateRangePicker(StringBuilder sb, SessionSettings settings) { appendDateRangeFields(sb, settings); }
    public static void appendDataSearchHeader(StringBuilder sb, SessionSettings settings) { appendDateRangeFields(sb, settings); }
    public static void appendSearchResultsHeader(StringBuilder sb, SessionSettings settings) { appendDateRangeFields(sb, settings); }
    public static void addLocationPicker(StringBuilder sb, SessionSettings settings) { appendLocationPicker(sb, settings); }
    public static void appendAttributeFilters(StringBuilder sb, String prefix, SessionSettings settings) { appendAttributeFields(sb, prefix, settings); }
    public static void appendProductAttributeSelect(StringBuilder sb, String prefix, SessionSettings settings) { appendAttributeFields(sb, prefix, settings); }
    public static void appendProductAttributes(StringBuilder sb, String prefix, SessionSettings settings) { writeProductCategory(sb, prefix, settings); }
    public static void appendProductAttributesScript(StringBuilder sb, String prefix, SessionSettings settings) { writeProductClass(sb, prefix, settings); }
    public static void writeAttributeFields(StringBuilder sb, String prefix, SessionSettings settings) { appendAttributeFields(sb, prefix, settings); }
    public static void appendClassFilters(StringBuilder sb, String prefix, SessionSettings settings) { appendClassFilter(sb, prefix, settings); }
    public static void appendLocationSelectFull(StringBuilder sb, SessionSettings settings, String name, String label, String selected, String onChange, String unused1, String unused2, boolean required) { writeLocationPicker(sb, settings, name, selected, label, required, onChange); }
    // fields
    public static void addFormField(StringBuilder sb, SessionSettings settings, String label, String html) { appendFormGroup(sb, settings, label, html); }
    public static void appendFieldRow(StringBuilder sb, SessionSettings settings, String label, String html) { appendFormGroup(sb, settings, label, html); }
    public static void appendLabeledContent(StringBuilder sb, SessionSettings settings, String label, String html) { appendFormGroup(sb, settings, label, html); }
    public static void appendRadioGroup(StringBuilder sb, SessionSettings settings, String label, String html) { appendFormGroup(sb, settings, label, html); }
    public static void appendLabeledGroupStart(StringBuilder sb, SessionSettings settings, String label) { writeLabeledFormGroupStart(sb, settings, label); }
    public static void addTextField(StringBuilder sb, SessionSettings settings, String name, String value, String label) { appendTextInput(sb, settings, name, value, label); }
    public static void appendFormInput(StringBuilder sb, SessionSettings settings, String name, String value, String label) { appendTextInput(sb, settings, name, value, label); }
    public static void writeSearchField(StringBuilder sb, SessionSettings settings, String name, String value, String label) { appendTextInput(sb, settings, name, value, label); }
    public static void writeTextInputGroup(StringBuilder sb, SessionSettings settings, String name, String value, String label) { appendTextInput(sb, settings, name, value, label); }
    public static void appendIdListField(StringBuilder sb, SessionSettings settings, String name, String value, String label) { appendTextInput(sb, settings, name, value, label); }
    public static void appendBatchField(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id, int maxLength) { appendTextField(sb, settings, name, value, label, id, maxLength); }
    public static void appendTextFieldWithLength(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id, int maxLength) { appendTextField(sb, settings, name, value, label, id, maxLength); }
    public static void writeTextInputMaxLength(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id, int maxLength) { appendTextField(sb, settings, name, value, label, id, maxLength); }
    public static void writeTextInputWithLength(StringBuilder sb, SessionSettings settings, String name, String value, String label, int maxLength) { appendTextField(sb, settings, name, value, label, maxLength); }
    public static void appendEditableField(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id) { appendReadOnlyField(sb, settings, name, value, label, id); }
    public static void appendFieldRow(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id) { appendReadOnlyField(sb, settings, name, value, label, id); }
    public static void appendInputRow(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id) { appendReadOnlyField(sb, settings, name, value, label, id); }
    public static void appendHiddenId(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id) { appendReadOnlyField(sb, settings, name, value, label, id); }
    public static void writeIdField(StringBuilder sb, SessionSettings settings, String name, String value, String label, String id) { appendReadOnlyField(sb, settings, name, value, label, id); }
    public static void writeFormField(StringBuilder sb, SessionSettings settings, String name, String value) { writeHiddenField(sb, settings, name, value); }
    public static void appendHiddenFieldPair(StringBuilder sb, SessionSettings settings, String name, String value, String... attrs) { writeHiddenField(sb, settings, name, value, attrs); }
    public static void appendItemsField(StringBuilder sb, SessionSettings settings, String name, String value, String... attrs) { writeHiddenField(sb, settings, name, value, attrs); }
    public static void appendHiddenField(StringBuilder sb, SessionSettings settings, String name, String value, String attr, String attrValue) { writeHiddenField(sb, settings, name, value, attr, attrValue); }
    public static void appendHiddenRpMode(StringBuilder sb, SessionSettings settings, String formId, String name, String value) { writeHiddenField(sb, settings, name, value); }
    public static void appendAmountRow(StringBuilder sb, SessionSettings settings, String name, String value, String label, boolean required) { appendNumberField(sb, settings, name, value, label, required); }
    public static void appendQtyField(StringBuilder sb, SessionSettings settings, String name, String value, String label, boolean required) { appendNumberField(sb, settings, name, value, label, required); }
    public static void appendQuantityField(StringBuilder sb, SessionSettings settings, String name, String value, String label, boolean required) { appendNumberField(sb, settings, name, value, label, required); }
    public static void appendIntegerField(StringBuilder sb, SessionSettings settings, String name, String value, String label, int max, boolean required) { appendNumberField(sb, settings, name, value, label, max, required); }
    public static void appendMarkupField(StringBuilder sb, SessionSettings settings, boolean required, String label, String... attrs) { appendNumberField(sb, settings, required, label, attrs); }
    public static void appendNamedInput(StringBuilder sb, SessionSettings settings, boolean required, String label, int maxLength, String... attrs) { appendLabeledInput(sb, settings, required, label, maxLength, attrs); }
    public static void appendAmountRowWithCurrency(StringBuilder sb, SessionSettings settings, String name, String value, String currency, String label, boolean required, String prefix) { appendAmountFieldWithOptions(sb, settings, name, value, currency, label, required, prefix); }
    public static void appendCurrencyField(StringBuilder sb, SessionSettings settings, String name, String value, String currency, String label, boolean required, String prefix, String... attrs) { appendAmountFieldWithOptions(sb, settings, name, value, currency, label, required, prefix, attrs); }
    public static void writePriceField(StringBuilder sb, SessionSettings settings, String name, String value, String currency, String label, boolean required, String prefix, String... attrs) { appendAmountFieldWithOptions(sb, settings, name, value, currency, label, required, prefix, attrs); }
    public static void appendPriceField(StringBuilder sb, SessionSettings settings, String name, double value, String currency, String label, boolean required, String prefix, String... attrs) { appendAmountFieldWithOptions(sb, settings, name, value, currency, label, required, prefix, attrs); }
    public static void appendAmountFieldWithAttrs(StringBuilder sb, SessionSettings settings, String name, String value, String currency, boolean required, String prefix, String... attrs) { appendAmountFieldWithOptions(sb, settings, name, value, currency, "", required, prefix, attrs); }
    public static void writeAmountInput(StringBuilder sb, SessionSettings settings, String name, String value, String currency, boolean required, String prefix, String... attrs) { appendAmountFieldWithOptions(sb, settings, name, value, currency, "", required, prefix, attrs); }
    public static void appendInputRowWithOptions(StringBuilder sb, SessionSettings settings, String name, String value, String label, String cssClass, boolean required, String... attrs) { appendTextArea(sb, settings, name, value, label, cssClass, required, attrs); }
    public static void appendRemarksField(StringBuilder sb, SessionSettings settings, String name, String value, String label, String cssClass, boolean required, String... attrs) { appendTextArea(sb, settings, name, value, label, cssClass, required, attrs); }
    public static void writeNotesField(StringBuilder sb, SessionSettings settings, String name, String value, String label, String cssClass, boolean required, String... attrs) { appendTextArea(sb, settings, name, value, label, cssClass, required, attrs); }
    public static void appendDatalistField(StringBuilder sb, SessionSettings settings, String name, String value, String label, boolean required, String options, String separator, String... attrs) { appendPickerField(sb, settings, name, value, label, required, options, separator, attrs); }
    public static void appendToggleOption(StringBuilder sb, SessionSettings settings, String name, String value, String defaultValue, boolean checked, String label, String onchange, String... attrs) { appendCheckboxField(sb, settings, name, value, defaultValue, checked, label, onchange, attrs); }
    public static void appendUpdatePricesCheckbox(StringBuilder sb, SessionSettings settings, String name, String value, String defaultValue, boolean checked, String label, String onchange, String... attrs) { appendCheckboxField(sb, settings, name, value, defaultValue, checked, label, onchange, attrs); }
    public static void writeCheckboxField(StringBuilder sb, SessionSettings settings, String name, String value, String defaultValue, boolean checked, String label, String onchange) { appendCheckboxField(sb, settings, name, value, defaultValue, checked, label, onchange); }
    public static void appendApproveCheckbox(StringBuilder sb, SessionSettings settings, String name, String value, String... attrs) { writeHiddenField(sb, settings, name, value, attrs); }
    public static void appendDateRow(StringBuilder sb, SessionSettings settings, String name, String value, String time, String label, boolean required) { writeDateField(sb, settings, name, value, time, label, required); }
    public static void appendDateTransferField(StringBuilder sb, SessionSettings settings, String name, String value, String time, String label, boolean required) { writeDateField(sb, settings, name, value, time, label, required); }
    public static void appendEditableDateField(StringBuilder sb, SessionSettings settings, String name, String value, String time, String label, boolean required) { writeDateField(sb, settings, name, value, time, label, required); }
    public static void writeDateFieldRequired(StringBuilder sb, SessionSettings settings, String name, String value, String time, String label, boolean required) { writeDateField(sb, settings, name, value, time, label, required); }
    public static void writeDatePickerField(StringBuilder sb, SessionSettings settings, String name, String value, String time, String label, boolean required) { writeDateField(sb, settings, name, value, time, label, required); }
    public static void writeDateTimeField(StringBuilder sb, SessionSettings settings, String name, String value, String label, boolean required) { appendDateTimeField(sb, settings, name, value, label, required); }
    // pickers
    public static void appendImagePickerField(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label, boolean setAltData, boolean required, String defaultValue, String... attrs) { appendImagePicker(sb, settings, popupClass, name, value, label, setAltData, required, defaultValue, attrs); }
    public static void writeImagePicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label, boolean setAltData, boolean required, String defaultValue) { appendImagePicker(sb, settings, popupClass, name, value, label, setAltData, required, defaultValue); }
    public static void appendPickerGroup(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label, boolean required, String... attrs) { appendPopupPicker(sb, settings, popupClass, name, value, label, required, attrs); }
    public static void appendStaffPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label, boolean required) { appendPopupPicker(sb, settings, popupClass, name, value, label, required); }
    public static void appendProductPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label, boolean required, String... attrs) { appendPopupPicker(sb, settings, popupClass, name, value, label, false, required, "", attrs); }
    public static void writeProductPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label, String... attrs) { writePickerField(sb, settings, popupClass, name, value, label, attrs); }
    public static void writePickerWithValue(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label, String... attrs) { writePickerField(sb, settings, popupClass, name, value, label, attrs); }
    public static void writePickerWithValue(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label, String description, String... attrs) { appendPickerField(sb, settings, popupClass, name, value, label, description, attrs); }
    public static void appendSupplierPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label, String description) { appendPickerField(sb, settings, popupClass, name, value, label, description, new String[0]); }
    public static void writeWarehouseSelector(StringBuilder sb, SessionSettings settings, String popupClass, String name, String label, String... attrs) { writePickerField(sb, settings, popupClass, name, label, attrs); }
    public static void appendWarehouseField(StringBuilder sb, SessionSettings settings, String popupClass, String name, String label, String... attrs) { writePickerField(sb, settings, popupClass, name, label, attrs); }
    public static void writeBankPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String label, String... attrs) { writePickerField(sb, settings, popupClass, name, label, attrs); }
    // rows written by the stock pages
    public static String emptyToNull(String s) { return isBlank(s) ? null : s; }
    /**
     * Keeps digits, points and minus signs, so "-1,200.5x" gives "-1200.5".
     */
    public static String stripNonNumeric(String s) { return s == null ? "" : s.replaceAll("[^0-9.\\-]", ""); }
    /**
     * Colons, commas and pipes become spaces, so "Tea: green, 1kg" gives "Tea  green  1kg".
     */
    public static String escapeProductName(String s) { return s == null ? "" : s.replaceAll("[:,|]", " "); }
    public static void appendPopupPicker(StringBuilder sb, SessionSettings settings, String popupName, String popupId, String action, String title, String[] attrs) { popupSearchForm(sb, settings, popupName, popupId, action, title, attrs); }
    public static void appendPopupPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String label, String[] attrs) { writePickerField(sb, settings, popupClass, name, label, attrs); }
    public static void writeProductPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String label, String[] attrs) { writePickerField(sb, settings, popupClass, name, label, attrs); }
    public static void appendHiddenFields(HttpServletRequest request, StringBuilder sb, SessionSettings settings) { appendDefaultDateRange(request, sb, settings); }
    public static void appendFormGroup(StringBuilder sb, SessionSettings settings, String prefix, int currencyId) { writeCurrencyOption(sb, settings, prefix, currencyId); }
    public static void appendSelectField(StringBuilder sb, SessionSettings settings, String prefix, int currencyId) { writeCurrencyOption(sb, settings, prefix, currencyId); }
    /**
     * Rate field at the stored rate for currencyId, without updating the global rate.
     */
    public static void appendAmountFieldNamed(StringBuilder sb, SessionSettings settings, String prefix, int currencyId) { writeRateField(sb, settings, prefix, currencyId, settings.getCurrencyRate(currencyId), false, null); }
    public static String formatQuantityWithUnits(double qty, int decimals) { return formatQuantity(qty, decimals); }
    public static void appendAmountInput(StringBuilder sb, SessionSettings settings, String name, String value, String label) { appendNumberField(sb, settings, name, value, label, false); }
    public static void dataEntryFormFooter(StringBuilder sb, SessionSettings settings, String formId, String buttons) { appendSaveButtons(sb, settings, formId, buttons); }
    public static void appendSeparator(StringBuilder sb, SessionSettings settings) { appendDateRangeFields(sb, settings); }
    /**
     * The heading text is fixed as Stock Intake, translated; prefix only sets the element id.
     */
    public static void appendHeading(StringBuilder sb, String prefix, SessionSettings settings) { appendHtml(sb, "<h4 id=\"" + prefix + "heading\">" + translate(settings, "Stock Intake") + "</h4>"); }
    /**
     * Builds the table through buildTableIndexed with headerRows header rows and returns the text.
     */
    public static String prepareTable(String[][] table, int headerRows) { StringBuilder sb = new StringBuilder(); buildTableIndexed(sb, table, headerRows); return sb.toString(); }
    public static void appendTableHtml(StringBuilder sb, String tableHtml, boolean flag1, boolean flag2, int headerRows, int rpMode) { writeTable(sb, tableHtml, flag1, flag2, headerRows, rpMode); }
    /** The raw-material usage batch of a production intake, dated when the materials were consumed; its ID. */
    public static int registerMRTBatch(DbConnector db, SessionSettings settings, int invoiceId, String batchRefNo, String date, String notes) { return registerUsageBatch(db, settings, "rawmaterialsused_b", invoiceId, batchRefNo, date, notes); }
    /** The stock usage batch of a production intake, dated when the stock was consumed; its ID. */
    public static int registerSMTBatch(DbConnector db, SessionSettings settings, int invoiceId, String batchRefNo, String date, String notes) { return registerUsageBatch(db, settings, "stock_used_b", invoiceId, batchRefNo, date, notes); }
    /**
     * Inserts a batch header into table with an ID from seq_next_val on that table's name. date
     * fills DateTime and DateTime_, entry time is UTC now, and notes, user and invoice are stored
     * too. The text values are escaped for quoted literals, and the ID drawn is returned.
     */
    private static int registerUsageBatch(DbConnector db, SessionSettings settings, String table, int invoiceId, String batchRefNo, String date, String notes) {
        db.executeUpdate("INSERT INTO `" + table + "` (`ID_`,`BatchRefNo`,`DateTime`,`DateTime_`,`DateEntry`,`DateEntry_`,`ANotes`,`UserID`,`InvoiceID`) VALUES (seq_next_val('"
                + table + "'),'" + escapeSql(batchRefNo) + "','" + escapeSql(date) + "','" + escapeSql(date) + "',UTC_TIMESTAMP(),UTC_TIMESTAMP(),'"
                + escapeSql(notes) + "'," + settings.getUserId() + "," + invoiceId + ")");
        return db.getLastSequenceInsertId();
    }
    public static void addLocationField(StringBuilder sb, SessionSettings settings, String selected, String access) { writeLocationPicker(sb, settings, selected, access); }

    // ---- partners (customers, suppliers, purchase orders) ----

    /** Sends the SMS in the background after the given number of seconds. */
    public static void queueSmsMessage(SessionSettings settings, String mobile, String message, int delaySeconds) {
        // The SMS is handed to runDelayed as an SmsTask with the delay in seconds.
        runDelayed(new SmsTask(settings, mobile, message), delaySeconds);
    }

    /** True when the text holds the given whole number ("1" for 1); text that is no number is never equal. */
    public static boolean equalsInt(String value, int number) {
        // " 5" equals 5, but "05" and "5.0" do not.
        return value != null && value.trim().equals(String.valueOf(number));
    }

    /** The digits and decimal point of the text, e.g. "1,500.50" gives "1500.50" (safe to put in SQL as a number). */
    public static String numericChars(String text) {
        return text == null ? "" : text.replaceAll("[^0-9.]", "");
    }

    /** The amount rounded to two decimal places. */
    public static double roundAmount(double value) { return roundAmount(value, 2); }

    /** A number of minutes as hours and minutes, H:mm. */
    public static String formatMinutes(int minutes) {
        // 125 gives 2:05. The remainder's sign is dropped, so -65 gives -1:05.
        return (minutes / 60) + ":" + String.format("%02d", Math.abs(minutes % 60));
    }
    /** Sends the mail on a worker thread after the delay, with a connection of its own. */
    public static void queueMailJob(SessionSettings settings, String to, String subject, String body, int delaySeconds) {
        // The task gets its own connection from dbConnection, not one from the caller.
        runDelayed(new MailBackgroundTask(settings, to, subject, body, dbConnection(settings)), delaySeconds);
    }
    /** Today (UTC) moved by the years, months and days given, as yyyy-MM-dd. */
    public static String dateFromParts(int years, int months, int days) {
        // Years are added first, then months, then days. plusMonths clamps to the month's last
        // day, so the 31st plus one month lands on the 30th or earlier.
        return java.time.LocalDate.now(java.time.ZoneOffset.UTC).plusYears(years).plusMonths(months).plusDays(days).toString();
    }
	// ---------------------------------------------------------------- sales pages

	/** setScriptName with the session before the connection, as the sales pages call it. */
	public static void setScriptName(HttpServletRequest request, HttpServletResponse response, SessionSettings settings, DbConnector cn) {
		// Only reorders the arguments for the other overload.
		setScriptName(request, response, cn, settings);
	}

	/** A labelled date picker starting on today. */
	public static void appendDateInput(StringBuilder sb, SessionSettings settings, String name, String label) {
		// An empty date value is passed to the picker writer.
		appendDatePickerWithDate(sb, settings, name, "", label);
	}

	/** A number as text without trailing zeros ("2.5" for "2.50"), as the printed item codes take it. */
	public static String formatDecimalTrim(String value) {
		// The text is parsed with parseAmount and then printed without trailing zeros.
		return formatDoubleNoTrail(parseAmount(value));
	}

	/** The date part of a stored date and time. */
	public static String toLocalDate(String dateTime) {
		return datePart(dateTime);
	}

	/** The date part of a stored UTC date and time, in the user's zone. */
	public static String toLocalDate(String zoneOffset, String dateTime) {
		// The value is converted with the zone offset first, then its date part is taken.
		return datePart(convertDateZoneUtc(zoneOffset, dateTime, ""));
	}

	/** value rounded half up to places decimals. */
	public static double roundTo(double value, int places) {
		// NaN and infinities come back unchanged, because BigDecimal.valueOf would throw
		// NumberFormatException on them.
		if (Double.isNaN(value) || Double.isInfinite(value)) return value;
		// Negative places count as 0, so roundTo(7.5, -1) gives 8.0.
		return BigDecimal.valueOf(value).setScale(Math.max(places, 0), java.math.RoundingMode.HALF_UP).doubleValue();
	}

	public static double roundDouble2(double value) {
		return roundTo(value, 2);
	}

	/** A quantity rounded to two decimals, as compared with the units in stock. */
	public static double roundQty(double qty) {
		return roundTo(qty, 2);
	}

	/** The position of value in values, or -1. */
	public static int indexOfInt(int[] values, int value) {
		if (values == null) return -1;
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) return i;
		}
		return -1;
	}

	/** A date that may be the SQL expression UTC_TIMESTAMP(), with the expression replaced by now (UTC). */
	public static String replaceUtcNow(String date) {
		// Every UTC_TIMESTAMP() in the text is replaced by the current UTC timestamp, and null
		// gives that timestamp alone.
		return date == null ? nowTimestamp() : date.replace("UTC_TIMESTAMP()", nowTimestamp());
	}

	public static String dayName(String date, DbConnector db) {
		return DatePeriodList.dayName(date, db);
	}

	public static double asDouble(double value) {
		return value;
	}

	/** "true" or "false", for a script. */
	public static String boolText(boolean value) {
		return String.valueOf(value);
	}

	/** Whether the id equals the number in text. */
	public static boolean intEqualsStr(int id, String text) {
		// " 7" matches id 7, and null never matches.
		return text != null && String.valueOf(id).equals(text.trim());
	}

	public static boolean isAttributeNull(Object attribute) {
		return attribute == null;
	}

	/** A stored time of day ("HH:mm:ss") as "hh:mm AM"; "" for none. */
	public static String formatTime12h(String time) {
		// A +00:00 offset means no time shift is applied.
		return formatTimeTo12h("+00:00", time);
	}

	/** Notes kept to their last maxEdits "Edited on" remarks, so that repeated edits do not grow them. */
	public static String truncateNotes(String notes, int maxEdits) {
		// Keeps the text before the first remark plus the last maxEdits remarks. "N Edited on a
		// Edited on b Edited on c" with maxEdits 2 gives "N Edited on b Edited on c". Fewer
		// remarks than maxEdits leave the notes unchanged, and maxEdits 0 removes every remark.
		if (notes == null) return "";
		String marker = " Edited on";
		int pos = notes.length();
		for (int i = 0; i < maxEdits && pos > 0; i++) {
			// Each step searches backwards from just before the previous hit, so the loop steps
			// over the remarks from the end.
			pos = notes.lastIndexOf(marker, pos - 1);
			if (pos < 0) return notes;
		}
		int first = notes.indexOf(marker);
		// When the first remark is already among those kept, first equals pos and the notes come
		// back whole.
		return first >= 0 && first < pos ? notes.substring(0, first) + notes.substring(pos) : notes;
	}

	// ---------------------------------------------------------------- office (mail, to-dos, services, bookings, hotel)

	public static String formatLocalDateTime(String zone, String pattern, String value) { return formatDateTime(zone, pattern, value); }
	public static String formatDateTimeZone(String zone, String pattern, String value) { return formatDateTime(zone, pattern, value); }
	public static String formatDateHmPattern(String zone, String pattern, String value) { return formatDateTime(zone, pattern, value); }
	/** The date and time, or fallback when the value holds none. */
	public static String formatDateTimeValueOr(String zone, String pattern, String value, String fallback) {
		// An empty formatted result means no date could be shown, and the fallback is used.
		String shown = formatDateTime(zone, pattern, value);
		return shown.isEmpty() ? fallback : shown;
	}
	public static String formatDateTimeOffset(String zone, String value) { return formatDateTime(zone, value); }
	public static String formatDateOffset(String zone, String pattern, String value) { return formatDate(zone, pattern, value); }
	public static String formatLocalDate(String zone, String pattern, String value) { return formatDate(zone, pattern, value); }
	/** A date (and time) typed in the zone as the UTC "yyyy-MM-dd" a query compares with. */
	public static String formatDateOnly(String zone, String date, String time) { return convertDateZoneUtc(zone, date, time); }
	public static String formatLocalTime(String zone, String value) { return formatTimeTo12h(zone, value); }
	public static String formatTimeLocal(String zone, String value) { return formatTimeTo12h(zone, value); }
	public static String formatTimeSec12h(String zone, String value) { return formatTimeTo12h(zone, value); }
	/** A stored UTC date and time in the zone as a calendar event's start or end ("yyyy-MM-dd HH:mm:ss"). */
	public static String formatDateTimeSec(String zone, String value) { return formatDateTime(zone, "yyyy-MM-dd HH:mm:ss", value); }
	public static String formatJsDateTime(String zone, String value) { return formatDateTimeSec(zone, value); }
	public static String formatJsonDate(String zone, String value) { return formatDateTimeSec(zone, value); }
	public static String jsonDate(String zone, String value) { return formatDateTimeSec(zone, value); }
	/** Now in the zone, in the date pattern followed by the time. */
	public static String formatTimeWithSuffix(String zone, String pattern) { return formatNowInZone(zone, pattern + " HH:mm:ss"); }
	public static String readDateParam(HttpServletRequest request, SessionSettings settings, String name) { return getDateParamValue(request, settings, name); }
	public static String getLocalizedParam(HttpServletRequest request, SessionSettings settings, String name) { return getDateParamValue(request, settings, name); }
	public static String getRequestOrSetting(HttpServletRequest request, SessionSettings settings, String name) { return getDateParamValue(request, settings, name); }
	public static String defaultDateValue() { return defaultDate(); }
	/**
	 * Milliseconds since the Unix epoch, as text.
	 */
	public static String currentTimestamp() { return String.valueOf(System.currentTimeMillis()); }

	public static String getEscapedParam(HttpServletRequest request, String name) { return getParamText(request, name); }
	/** The request attribute (set by a forwarding page) or else the parameter, trimmed and unescaped (the caller escapes it). */
	public static String getStringAttr(HttpServletRequest request, String name) {
		Object a = request.getAttribute(name);
		// A request attribute set by a forwarding page takes priority over the parameter of the
		// same name.
		return a != null ? a.toString().trim() : getTrimmedParam(request, name);
	}
	public static String getTextValue(HttpServletRequest request, String name) { return getTrimmedParam(request, name); }
	public static String getFormParam(HttpServletRequest request, String name) { return getTrimmedParam(request, name); }
	public static String getRequestParameter(HttpServletRequest request, String name) { return getTrimmedParam(request, name); }
	public static String readParamOrEmpty(HttpServletRequest request, String name) { return getTrimmedParam(request, name); }
	/** The posted HTML as typed (the caller escapes it for its SQL). */
	public static String getHtmlParam(HttpServletRequest request, String name) { return getTrimmedParam(request, name); }
	public static int getUserIdParam(HttpServletRequest request, String name) { return getAbsIntParam(request, name); }
	/** The trimmed value cut to maxLength characters, unescaped (the caller escapes it). */
	public static String getTruncatedParam(HttpServletRequest request, String name, int maxLength) {
		String v = getTrimmedParam(request, name);
		// "abcdef" with maxLength 3 gives "abc".
		return v.length() > maxLength ? v.substring(0, maxLength) : v;
	}
	public static boolean isTrueFlag(String value) { return isFlagSet(value); }
	public static String normalizeBody(String value) { return nullToEmpty(value).trim(); }
	public static String identity(String value) { return value; }
	public static String stripNonAscii(String value) { return nullToEmpty(value).replaceAll("[^\\x00-\\x7F]", ""); }
	public static String cleanText(String value) { return nullToEmpty(value); }
	public static String trimText(String value) { return nullToEmpty(value).trim(); }
	/**
	 * Blank, whitespace-only and null all give null; anything else comes back trimmed.
	 */
	public static String trimToNull(String value) { return value == null || value.trim().isEmpty() ? null : value.trim(); }
	public static String trimOrNull(String value) { return trimToNull(value); }
	public static String escapeHtmlAttr(String value) { return escapeHtml(value); }
	public static String escapeText(String value) { return escapeCsv(value); }
	public static String escapeForSql(String value) { return escapeSqlString(value); }
	public static String sanitizeName(String name, String replacement) { return replaceNonAlnum(name, replacement); }
	public static String stripTrailing(String value, char c) { return removeTrailing(value, c); }
	public static String[] splitList(String delimiter, String text) { return splitBy(delimiter, text); }
	/**
	 * begin is clamped to the text, so "abc" from 5 gives "" and from -2 gives "abc".
	 */
	public static String substringFrom(String text, int begin) { return text.substring(Math.max(0, Math.min(begin, text.length()))); }
	public static int countOf(String[] values) { return sizeOf(values); }
	public static int countOf(String[][] rows) { return lengthOf(rows); }
	public static int periodCount(String[] values) { return sizeOf(values); }
	public static String toHtmlTable(String[][] table) { return buildTable(table); }
	/**
	 * A percent sign is removed before parsing, so "12.5%" gives 12.5.
	 */
	public static double parseRate(String value) { return parseDouble(value.replace("%", "")); }
	public static double parseDoubleText(String value) { return parseDouble(value); }
	public static String formatPriceValue(double value) { return formatPrice(value); }
	public static String formatQuantityUnit(String qty, String measure) { return formatQuantity(parseDouble(qty), measure); }
	public static String formatQuantityValue(String qty, String measure) { return formatQuantity(parseDouble(qty), measure); }
	public static void appendLine(StringBuilder sb, String text) { appendString(sb, text); }

	public static String downloadThumb(String url, SessionSettings settings, boolean throwOnError) { return downloadThumbnail(url, settings, throwOnError); }
	public static String downloadImageDefault(String url, SessionSettings settings, boolean throwOnError) { return downloadThumbnail(url, settings, throwOnError); }
	public static void clearAttachments(SessionSettings settings) { clearUploads(settings); }
	public static String[] getPartFiles(HttpServletRequest request, SessionSettings settings, String fieldName) { return getUploadFiles(request, settings, fieldName); }
	/** Every file posted under the field (e.g. "attach[]") saved to a temporary file: {name, path} each. */
	@SneakyThrows
	public static java.util.ArrayList<String[]> getAttachments(HttpServletRequest request, SessionSettings settings, String fieldName) {
		// Non-multipart requests return an empty list without touching getParts. Only parts of the
		// named field that carry a file name are saved.
		java.util.ArrayList<String[]> files = new java.util.ArrayList<>();
		String contentType = request.getContentType();
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
			return files;
		}
		for (jakarta.servlet.http.Part part : request.getParts()) {
			if (fieldName.equals(part.getName()) && isNotBlank(part.getSubmittedFileName())) {
				// File.getName keeps only the last path element of the submitted name, so
				// "dir/a.pdf" gives "a.pdf".
				String fileName = new java.io.File(part.getSubmittedFileName()).getName();
				// Temporary files are named upload_<user id>_<random>_<name> and stay until the
				// caller removes them.
				java.io.File target = java.io.File.createTempFile("upload_" + settings.getUserId() + "_", "_" + fileName);
				try (java.io.InputStream in = part.getInputStream()) {
					// REPLACE_EXISTING is needed because createTempFile has already created the
					// empty target file.
					java.nio.file.Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
				files.add(new String[] {fileName, target.getAbsolutePath()});
			}
		}
		return files;
	}
	public static java.util.ArrayList<String[]> collectParts(HttpServletRequest request, SessionSettings settings, String fieldName) { return getAttachments(request, settings, fieldName); }
	public static void copyUpload(String source, String target) { copyFile(source, target); }
	public static void writeMemoFile(String path, String text) { writeFileText(path, text); }
	public static void queueNotification(SessionSettings settings, DbConnector db, int eventId, int locationId, String recipients, String msg, String detailsLink,
			String details, boolean adjustMsg) {
		// Forwards to the queuing form of sendNotification, so delivery happens through a SendJob.
		sendNotification(settings, db, eventId, locationId, recipients, msg, detailsLink, details, adjustMsg);
	}
	/** SMS to each of the numbers (one request with them all when SMSMultiple is set). */
	public static boolean sendSmsBatch(SessionSettings settings, String[] numbers, String sender, String message, boolean throwOnFailure, boolean debug,
			StringBuilder out) {
		// Forwards to sendSMS with every argument unchanged.
		return sendSMS(settings, numbers, sender, message, throwOnFailure, debug, out);
	}
	/** Runs the data page at path so that it leaves its query in the request's "CoreSQL" attribute. */
	public static void setScriptPath(HttpServletRequest request, HttpServletResponse response, DbConnector db, String path) { doPageLoadForm(request, response, db, path); }
	public static void logModuleActivity(HttpServletRequest request, HttpServletResponse response, DbConnector db, String path) { doPageLoadForm(request, response, db, path); }
	public static void recordTableAccess(DbConnector db, SessionSettings settings, String table, String label) { checkRecordLimit(db, settings, table, label); }
	public static void clearPendingForm(HttpServletRequest request, DbConnector db, SessionSettings settings) { recordFormSubmission(request, db, settings); }
	public static void markFormSubmitted(HttpServletRequest request, DbConnector db, SessionSettings settings) { recordFormSubmission(request, db, settings); }
	public static void logQueryErrorNamed(Object query, Throwable ex, SessionSettings settings, String servletInfo) { logSqlErrorNamed(query, ex, settings, servletInfo); }
	public static void writeBuilderToResponse(HttpServletResponse response, StringBuilder sb) { finishResponse(response, sb); }
	public static void updateTotalRecordCount(SessionSettings settings, DbConnector db, QueryInfo info, String query) { computeTotals(settings, db, info, query); }
	public static String pagerXml(SessionSettings settings, DbConnector db, QueryInfo info, String query) { return buildPageNavXml(settings, db, info, query); }
	public static void appendSearchForm(StringBuilder sb, SessionSettings settings, String formId) { searchBox(sb, settings, formId); }
	public static void appendFilterBox(StringBuilder sb, SessionSettings settings, String formId) { searchBox(sb, settings, formId); }
	public static void appendHeaderSection(StringBuilder sb, SessionSettings settings, String formId, String[] attrs) { searchBox(sb, settings, formId, attrs); }
	public static void dataSearchFormOpen(StringBuilder sb, SessionSettings settings, String formId, String[] attrs) { searchBox(sb, settings, formId, attrs); }
	public static void writeSearchFormHeader(StringBuilder sb, SessionSettings settings, String formId, String[] attrs) { searchBox(sb, settings, formId, attrs); }
	public static void appendCallbackOptions(StringBuilder sb, SessionSettings settings, String formId, String[] attrs) { searchBox(sb, settings, formId, attrs); }
	public static void writeChartForm(StringBuilder sb, SessionSettings settings, String formId, String[] attrs) { searchBox(sb, settings, formId, attrs); }
	public static void writeFilterStart(StringBuilder sb, SessionSettings settings) { appendEmptyDateRange(sb, settings); }
	public static void writeFilterFrame(StringBuilder sb, SessionSettings settings, boolean multiple) { appendLocationFilter(sb, settings, multiple); }
	public static void appendDateRangeStart(StringBuilder sb, SessionSettings settings) { appendEmptyDateRange(sb, settings); }
	public static void writeSearchFooter(StringBuilder sb, SessionSettings settings) { appendEmptyDateRange(sb, settings); }
	public static void appendChartFilters(StringBuilder sb, SessionSettings settings) { appendEmptyDateRange(sb, settings); }
	public static void writeDateRangeFields(StringBuilder sb, SessionSettings settings) { appendEmptyDateRange(sb, settings); }
	public static void appendLocationSelectStart(StringBuilder sb, SessionSettings settings) { addEmptyLocationSelect(sb, settings); }
	public static void appendDoneDateRange(StringBuilder sb, SessionSettings settings, String title, String name1, String date1, String name2, String date2,
			String time) {
		appendDateRange(sb, settings, title, name1, date1, name2, date2, false);
	}
	public static void appendPager(StringBuilder sb, SessionSettings settings, String formId, int rpMode) { searchBoxFooterWithMode(sb, settings, formId, rpMode); }
	public static void writeFooterRow(StringBuilder sb, SessionSettings settings, String formId, int rpMode) { searchBoxFooterWithMode(sb, settings, formId, rpMode); }
	public static void appendChartTable(StringBuilder sb, SessionSettings settings, String formId, int rpMode) { searchBoxFooterWithMode(sb, settings, formId, rpMode); }
	public static void writeChartDataTable(StringBuilder sb, SessionSettings settings, String formId, int rpMode) { searchBoxFooterWithMode(sb, settings, formId, rpMode); }
	public static void appendRpModeOptions(StringBuilder sb, SessionSettings settings, String formId, String[] attrs) { dataEntryFormStart(sb, settings, formId, attrs); }
	public static void writeTabHeader(StringBuilder sb, SessionSettings settings, String formId, String[] attrs) { dataEntryFormStart(sb, settings, formId, attrs); }
	public static void writeFormHidden(StringBuilder sb, SessionSettings settings, String formId, String[] attrs) { dataEntryFormStart(sb, settings, formId, attrs); }
	public static void openFormFields(StringBuilder sb, SessionSettings settings, String formId, String[] attrs) { dataEntryFormStart(sb, settings, formId, attrs); }
	public static void appendScriptTail(StringBuilder sb, SessionSettings settings, String formId) { defaultDataEntryFormFooter(sb, settings, formId); }
	public static void appendScriptLink(StringBuilder sb, SessionSettings settings, String formId) { defaultDataEntryFormFooter(sb, settings, formId); }
	public static void appendItemScript(StringBuilder sb, SessionSettings settings, String formId) { defaultDataEntryFormFooter(sb, settings, formId); }
	public static void dataEntryFormClose(StringBuilder sb, SessionSettings settings, String formId) { defaultDataEntryFormFooter(sb, settings, formId); }
	public static void writeClosingTags(StringBuilder sb, SessionSettings settings, String formId) { defaultDataEntryFormFooter(sb, settings, formId); }
	public static void writeFormButtons(StringBuilder sb, SessionSettings settings, String formId, String cancel, String submit) { dataEntryFormFooterWithLabels(sb, settings, formId, cancel, submit); }
	public static void writeSubmitControls(StringBuilder sb, SessionSettings settings, String formId, String cancel, String submit) { dataEntryFormFooterWithLabels(sb, settings, formId, cancel, submit); }

	public static void writeFieldGroup(StringBuilder sb, SessionSettings settings, String label, String html) { writeFormGroup(sb, settings, label, html); }
	public static void writeLabeledRow(StringBuilder sb, SessionSettings settings, String label, String html) { writeFormGroup(sb, settings, label, html); }
	public static void appendTextRow(StringBuilder sb, SessionSettings settings, String name, String label) { appendTextInput(sb, settings, name, "", label); }
	public static void writeLabeledInput(StringBuilder sb, SessionSettings settings, String name, String value, String label) { appendTextInput(sb, settings, name, value, label); }
	public static void writeLabeledInputLength(StringBuilder sb, SessionSettings settings, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, settings, name, value, label, maxLength); }
	public static void writeMaxLengthInput(StringBuilder sb, SessionSettings settings, String name, String value, String label, int maxLength) { appendRequiredTextInputMaxLength(sb, settings, name, value, label, maxLength); }
	public static void writeTextInputMax(StringBuilder sb, SessionSettings settings, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, settings, name, value, label, maxLength); }
	public static void appendTextInputMax(StringBuilder sb, SessionSettings settings, String name, String value, String label, int maxLength) { appendRequiredTextInputMaxLength(sb, settings, name, value, label, maxLength); }
	public static void appendReadOnlyValue(StringBuilder sb, SessionSettings settings, String name, String value, String label) { appendReadOnlyTextInput(sb, settings, name, value, label); }
	public static void writeReadOnlyField(StringBuilder sb, SessionSettings settings, String name, String value, String label) { appendReadOnlyTextInput(sb, settings, name, value, label); }
	public static void writeTextInputRow(StringBuilder sb, SessionSettings settings, String name, String value, String label, String cssClass, boolean required, String... attrs) {
		appendTextArea(sb, settings, name, value, label, cssClass, required, attrs);
	}
	public static void writeToggle(StringBuilder sb, SessionSettings settings, String name, String value, String defaultValue, boolean checked, String label, String onchange,
			String... attrs) {
		appendToggleCheckbox(sb, settings, name, value, defaultValue, checked, label, onchange, attrs);
	}
	public static void writeImagePicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String label) { appendImagePicker(sb, settings, popupClass, name, label); }
	public static void writeSimplePicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String label) { appendPicker(sb, settings, popupClass, name, label); }
	public static void writeFieldPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String label, String[] attrs) { appendPicker(sb, settings, popupClass, name, label, attrs); }
	public static void writeEntityPicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label, String description) {
		appendPicker(sb, settings, popupClass, name, value, label, description, new String[0]);
	}
	public static void appendServicePicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label, String[] attrs) {
		appendPicker(sb, settings, popupClass, name, value, label, attrs);
	}
	public static void appendServicePicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label, boolean required,
			String[] attrs) {
		appendPicker(sb, settings, popupClass, name, value, label, required, attrs);
	}
	public static void writeServicePicker(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label, boolean required) {
		writePopupPicker(sb, settings, popupClass, name, value, label, required);
	}
	public static void appendPopupPickerGroup(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label, boolean setAltData,
			boolean required, String description, String[] attrs) {
		writePopupPickerGroup(sb, settings, popupClass, name, value, label, setAltData, required, description, attrs);
	}
	public static void writeServicePickerGroup(StringBuilder sb, SessionSettings settings, String popupClass, String name, String value, String label, boolean setAltData,
			boolean required, String description, String[] attrs) {
		writePopupPickerGroup(sb, settings, popupClass, name, value, label, setAltData, required, description, attrs);
	}
	/* ── external: the storefront router ── */

	/** While set, the storefront's mails are printed to the console instead of sent. */
	public static boolean mailTestMode = false;

	/** POSTs body to url as contentType and gives back the answer's body (authorization, when given, is the
	 * Authorization header; headers adds others); debug prints the exchange, throwOnError turns an HTTP error
	 * answer into an IOException. */
	@SneakyThrows
	public static String httpPostJson(String url, String contentType, String authorization, String body, Map<String, String> headers,
			boolean debug, boolean throwOnError) {
		// URI.create parses the address before toURL; the connection is always disconnected in the
		// finally block.
		java.net.HttpURLConnection con = (java.net.HttpURLConnection) java.net.URI.create(url).toURL().openConnection();
		try {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			con.setRequestProperty("Accept", "application/json");
			if (authorization != null && !authorization.isEmpty()) con.setRequestProperty("Authorization", authorization);
			// Extra headers are set after Content-Type, Accept and Authorization, so an entry with
			// the same name replaces the earlier value.
			if (headers != null) headers.forEach(con::setRequestProperty);
			try (java.io.OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			}
			int code = con.getResponseCode();
			// Codes of 400 and above read the error stream, which may be null, in which case the
			// answer is "".
			java.io.InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
			String answer = in == null ? "" : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
			if (debug) System.out.println("POST " + url + " -> " + code + ": " + answer);
			// Debug printing happens before this check, so failed answers are printed as well.
			if (throwOnError && code >= 400) throw new java.io.IOException("HTTP " + code + " from " + url);
			return answer;
		} finally {
			con.disconnect();
		}
	}

	// ---- sales

	/** The empty div a form's answer is loaded into (target="#formIdresponsetarget"). */
	public static void appendResponseTarget(StringBuilder sb, String formId, SessionSettings settings) {
		// The div's id is formId plus responsetarget, matching a form target of
		// "#formIdresponsetarget".
		appendHtml(sb, "<div id=\"" + formId + "responsetarget\" class=\"responsetarget\" > </div> \n");
	}
}
