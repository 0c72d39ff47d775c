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

public class AppHelper extends CountryOptions
{


	public static void loadSettings(HttpServletRequest request, DbConnector db, SessionSettings set) 
	{
		boolean langModified = false;
		db.host=set.appProperties.getProperty("DBHost");
		db.port=set.appProperties.getProperty("DBPort");
		db.database=set.appProperties.getProperty("DBName");
		set.isLoaded=set.appProperties.getBoolean("debugmode");
		set.isReady=set.appProperties.getBoolean("cachedynamic");
		set.errorMessage=set.appProperties.getProperty("DBName");
		set.database=set.appProperties.getProperty("DBAdmin");
		
		if (multiLanguage) {
			
			String lang=AppHelper.getParam(request, "__lang");
			if (AppHelper.isNotBlank(lang) && !lang.equals(set.language)) {
				set.language = lang;
				langModified=true;
			}
			if (set.language==null){
				set.language = request.getLocale().getLanguage();
				langModified=true;
			}
			if(langModified)	{
				loadSecondaryLanguage(db, set);
			}
			if(set.locale != null && set.translationCacheByHash==null) {
				loadPrimaryLanguage(db, set);
			}
		
		}
	}

	public static void applyDebugMode(HttpServletRequest request, DbConnector db, SessionSettings set) 
	{	
		if (isNotNullString(getRequestParam(request, "debugmode"))) {
			set.isLoaded = isTrueString(getRequestParam(request, "debugmode"));
			set.appProperties.setProperty("debugmode", set.isLoaded+"");
		}

		set.loadApplicationInfo();
		if (set.isLoaded==true) {
			set.queryVersion+="&debugmode=1";
		}

	}
	
	
	public static void applyCustomTimeout(DbConnector db, SessionSettings set) 
	{	
		switch(set.getClientId()) {
			case 933 : set.maxRevertDays = 60;
				break;
			
		}
	}
	
	
	public static void loadUserAccount(DbConnector db, SessionSettings set, int userID) 
	{
		try {
		applyCustomTimeout(db, set);
		
		ResultSetWrapper rsTemp;
		Map updateMap = new HashMap();
		updateMap.put("UID",userID+"");
		rsTemp = db.query("SELECT "+SqlBuilder.build(updateMap)); 
		rsTemp.first();
		if (rsTemp.getInt("Enabled")==0) {
			throw new ConnectionException(translate(set, "Your account has been disabled"));
		}
		
		set.loadStaffProfile(rsTemp);
		
		
		rsTemp =db.query(" select * from  `companypref` where `ConfigID`="+set.getLocationId()+" OR `ConfigID`=1 order by `ConfigID` desc limit 1"); 
		rsTemp.first();
		if(set.customerType!=2) {
			set.loadSystemSettings(rsTemp);
		}
		
		if(set.customerType==2) {
			set.loadStudentSettings(rsTemp);
		}
		
		if(set.customerType==2) {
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
	
	public static void loadCompanyData(DbConnector db, SessionSettings set) 
	{
		
		if (isNotBlank(set.appProperties.getProperty("AllowedModules"))) {
			set.removeAccessIds(set.appProperties.getProperty("AllowedModules"));
		}
		
		if (isNotBlank(set.getSettingString("UnwantedModuleGrps"))) {
			StringBuilder sb = new StringBuilder(0+"");
			ResultSetWrapper rsTemp = db.query("select `ID` from `" + set.database + "`.`modules` where `GID` in ("+set.getSettingString("UnwantedModuleGrps")+")");
			while (rsTemp.next()) {
				sb.append(",").append(rsTemp.getString("ID"));
			}
			rsTemp.refreshRows();
			set.excludeAccessIds(sb.toString());
		}
		
		ResultSetWrapper rsTemp = db.query("SELECT * FROM `users_cust` where `ID`='" + set.getUserId() + "'"); 
		rsTemp.first();
		set.loadUserPreferences(rsTemp);
		
		
		
		rsTemp = db.query(" select * from  `companyinfo` limit 1"); 
		rsTemp.first();
		set.loadClientProfile(rsTemp);
		
		rsTemp = db.query("SELECT * FROM `currency` order by `ID` asc "); 
		set.loadCurrencies(rsTemp);
		
		rsTemp = db.query("select `users`.`UID`,`users`.`StaffID`, `staff`.`Title`,`staff`.`FirstName`,`staff`.`LastName`,`staff`.`LocationID`  "
				+ " FROM `users`,`staff` where `users`.`StaffID`=`staff`.`ID` order by `users`.`UID` asc"); 
		set.loadStaffList(rsTemp);
		
		rsTemp = db.query("SELECT `ID`, `Name` FROM `depts` "); 
		set.loadClassNames(rsTemp);
		
		
		rsTemp = db.query("SELECT `ID`, `Name`,`Status` FROM `off_locations` where `ID`>0"); 
		set.loadSessions(rsTemp);
		
		rsTemp = db.query("SELECT count(`ID`) as `Tw` FROM `warehouses` where `Enabled`=1 ");
		rsTemp.next();
		set.staffCount=rsTemp.getInt("Tw");
		
		rsTemp = db.query("SELECT `ID`, `Description` as `Name` FROM `level` where `ID`>0"); 
		set.loadTermNames(rsTemp);
	}
	
	

	public static void sendNotification(SessionSettings set, DbConnector db, int eventID, String msg) 
	{
		sendNotification(set, db, eventID, set.getLocationId(), null, msg, "","",true);
	}

	public static void sendNotification(SessionSettings set, DbConnector db, int eventID, String msg, String detailsLink) 
	{
		sendNotification(set, db, eventID, set.getLocationId(),null, msg, detailsLink,"",true);
	}

	public static void sendNotification(SessionSettings set, DbConnector db, int eventID, String msg, String detailsLink, String invoiceDetails) 
	{

		sendNotification(set, db, eventID, set.getLocationId(), null, msg, detailsLink, "", true);
	}

	public static void sendNotification(SessionSettings set, DbConnector db, int eventID, int locID, String recipientData, String msg, String detailsLink, String invoiceDetails, boolean adjustMsg) 
	{
		DbConnector dbSlave = dbConnection(set);
		SendJob job = new SendJob(set, dbSlave, eventID, locID, recipientData, msg, detailsLink, invoiceDetails, adjustMsg);
		enqueueJob(job);
	}
	
	
	public static void dispatchNotification(SessionSettings set, DbConnector db, int eventID, int LocID, String recipientData, String msg, String detailsLink, String invoiceDetails, boolean adjustMsg) 
	{
		String qry="";
		msg = msg.replace("&#x20A6;", "N");
		
		
		
		
		if(set.isLoaded) {
			System.out.println(eventID+ "- "+recipientData+ "- "+msg+ "- "+detailsLink);
		}
		final String broadcastActivator = ":35:";
		final String smsSendActivator = ":88:";
		final String emailSendActivator = ":88:";
		StringBuilder sb;
		ResultSetWrapper rsTemp;
		
		
		if(set.getBroadcastAllowed()==1) {
			String dataPrefix="";
			if(adjustMsg) {
				dataPrefix=set.getUserLabel()+":"+set.getUserId()+" "+set.getTitleFullName() +" ACTION: ";
			}	
		try {
			rsTemp = db.query("select `UserID`,`LocationID`,`users`.`Access` like '%"+broadcastActivator+"%' as `CanGlobal` "
					+ "from `notifiableevents_subscription`,`users`,`staff` "
					+ "where `notifiableevents_subscription`.`UserID`=`users`.`UID`  and `users`.`StaffID`=`staff`.`ID`  "
					+ "and `users`.`Access` like '%:145:%' and `UserID`!="+ set.getUserId() +" "
					+ "and `EventID`="+(eventID)+"" +(recipientData!=null ? " and `UserID` in ("+ recipientData +")" : "") );
			
			qry = "insert into `notificationqueue`(`UserID`,`Message`,`DetailsLink`) VALUES ";
			sb = new StringBuilder("");
			while (rsTemp.next()) {
				if(LocID>0 && rsTemp.getInt("LocationID") != LocID && rsTemp.getInt("CanGlobal")==0) { continue; }
				sb.append("(").append(rsTemp.getString("UserID")).append(",")
				.append("'").append(escapeSqlString(dataPrefix +msg)).append("',")
				.append("'").append(escapeSqlString(detailsLink)).append("'),");
			}
			rsTemp.refreshRows();
			String values=removeTrailing(sb.toString(),',');
			if(isNotBlank(values)) db.executeUpdate(qry+values);
		} catch (Exception e) {
			if(set.isLoaded) {
				e.printStackTrace(System.out);
			}
		}
		} 
		
		
		
		
		if(set.getSettingInt("SMSNotiBroadCastAllowed")==1 && set.getSmsEnabled()==1) {
		
			String dataPrefix="";
			if(adjustMsg) {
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
			while (rsTemp.next()) {
				if(LocID>0 && rsTemp.getInt("LocationID") != LocID && rsTemp.getInt("CanGlobal")==0) { continue; }
				mobile=rsTemp.getString("MobileNumber");
				
				if(isPhoneLength(mobile)) {
				if(sb.length()==0)
					sb.append(mobile);
				else
					sb.append(",").append(mobile);
				} else {
					if(set.isLoaded) {
						System.out.println("Mobile Invalid: "+mobile);
					}
				}
			}
			rsTemp.refreshRows();
			try {
					if(set.isLoaded) {
						System.out.println("SMS-Notification background job:"+sb.toString()+":"+msgBody);
					}
					if(sb.length()>0) sendSMS(set, sb.toString().split(","), set.getSettingString("SMSSender"),msgBody,true,false,null);
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			
		} catch (Exception e) {
			if(set.isLoaded) {
				e.printStackTrace(System.out);
			}
		}
		
		} else {
			if(set.isLoaded) {
				System.out.println("SMS Notification not enabled");
			}
		}
		
		
		if(set.getSettingInt("EMailNotiBroadCastAllowed")==1 && set.getMailEnabled()==1) {
			
				String dataPrefix="";
				if(adjustMsg) {
					dataPrefix=set.getUserLabel()+":"+set.getUserId()+" "+set.getTitleFullName() +" ";
				}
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
					
					if(MailSender.isValidEmail(emailAddr)) {
					if(sb.length()==0)
						sb.append(emailAddr);
					else
						sb.append(",").append(emailAddr);
					} else {
						if(set.isLoaded) {
							System.out.println("EMail Invalid: "+emailAddr);
						}
					}
					
					
				}
				rsTemp.refreshRows();
				try {
						if(set.isLoaded) {
							System.out.println("EMail-Notification background job: "+sb.toString()+" : "+msgBody);
						}
						if(sb.length()>0) sendMail(db, set, 0, sb.toString(), "Activity Notification on "+set.getCompanyName(), msgBody,null,true,false,null);
					} catch (Exception e) {
						e.printStackTrace(System.out);
					}
			} catch (Exception e) {
				if(set.isLoaded) {
					e.printStackTrace(System.out);
				}
			}
		} else {
			if(set.isLoaded) {
				System.out.println("EMAIL Notification not enabled");
			}
		}
	}


	public static String buildFrequencyOptions(SessionSettings set) 
	{
		return buildFrequencyOptions(set, false, 2);		
	}

	public static String buildFrequencyOptions(SessionSettings set, boolean showHourly) 
	{
		return buildFrequencyOptions(set, showHourly, 2);		
	}

	public static String buildFrequencyOptions(SessionSettings set, boolean showHourly, int selectedVal) 
	{
		StringBuilder options=new StringBuilder("");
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


	public static void appendAudioAlert(StringBuilder appBuffer) 
	{	
		appendString(appBuffer, "<script> document.getElementById('audioalert').play();</script>");
	}
	
	

	public static String getSessionId(HttpServletRequest request) 
	{
		return request.getAttribute("SessionID").toString();
	}

	public static String getScriptName(HttpServletRequest request) 
	{
		String scriptName="";
		try { scriptName = request.getAttribute("scriptname").toString();
		} catch (Exception e) {
		}   

		return scriptName;
	}


	public static void setDownloadHeaders(HttpServletResponse response, String alias) 
	{
		setHeaderFromLine(response,"Content-Disposition: attachment; filename="+alias);
		setHeaderFromLine(response,"Filename: "+alias);
		setHeaderFromLine(response,"Content-Description: File Transfer");

	}


	public static void setHtmlContentType(HttpServletResponse response) 
	{
		response.setContentType("text/html; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
	}


	public static void setJsonContentType(HttpServletResponse response) 
	{
		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
	}

	public static void setJavascriptContentType(HttpServletResponse response) 
	{
		response.setContentType("text/javascript; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
	}

	public static void setXmlContentType(HttpServletResponse response) 
	{
		response.setContentType("text/xml; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
	}

	public static void setPlainTextContentType(HttpServletResponse response) 
	{
		response.setContentType("text/plain; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
	}

	public static void setCsvContentType(HttpServletResponse response) 
	{
		response.setContentType("text/csv; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
	}


	public static void setNoCacheHeaders(HttpServletResponse response) 
	{
		Calendar date = Calendar.getInstance();
		date.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
		dateFormat.setCalendar(date);
		String strDate = dateFormat.format(date.getTime());

		response.setHeader("Date", strDate);
		response.setHeader("Expires", strDate);
		response.setHeader("Last-Modified", strDate);

		response.setHeader("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate, proxy-revalidate, s-maxage=0");
		response.setHeader("X-Cached", "0");
	}

	public static void setCacheHeaders(HttpServletResponse response, int days, int hours, int minutes) 
	{
		int cacheTime = (60 * (minutes) * (hours) * (days));
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		dateFormat.setCalendar(calendar);
		calendar.add(Calendar.SECOND, cacheTime);

		response.setHeader("Expires",dateFormat.format(calendar.getTime()));
		response.setHeader("Cache-Control", "public, maxage="+cacheTime);
		response.setHeader("X-Cached", "1");
	}

	public static void setCache30Minutes(HttpServletResponse response) 
	{
		setCacheHeaders(response,1,1,30);
	}
	public static void setCache2Minutes(HttpServletResponse response) 
	{
		setCacheHeaders(response,1,1,2);
	}

	public static void setCache5Minutes(HttpServletResponse response) 
	{
		setCacheHeaders(response,1,1,5);
	}

	public static void setCache10Minutes(HttpServletResponse response) 
	{
		setCacheHeaders(response,1,1,10);
	}
	public static void setCache15Minutes(HttpServletResponse response) 
	{
		setCacheHeaders(response,1,1,15);
	}
	public static void setCache1Day(HttpServletResponse response) 
	{
		setCacheHeaders(response,1,24,60);
	}

	public static void setCache7Days(HttpServletResponse response) 
	{
		setCacheHeaders(response,7,24,60);
	}

	public static void setCache1Year(HttpServletResponse response) 
	{
		setCacheHeaders(response,365,24,60);
	}
	
	
	

	public static void checkSession(HttpServletRequest request, HttpServletResponse response, SessionSettings set, DbConnector db) 
	{
		checkSession(request, response, set, db, getIntParam(request, "_noUI"));
	}

	public static void checkSession(HttpServletRequest request, HttpServletResponse response, SessionSettings set, DbConnector db, int noUI) 
	{
		checkSession(request, response, set, db, noUI,true);
	}

	public static void checkSession(HttpServletRequest request, HttpServletResponse response, SessionSettings set, DbConnector db, int noUI, boolean updateToFactor) 
	{
		if(!set.debugMode && !set.sessionActive) {
		boolean hasSession=false;
		boolean isValid;
		isValid= ((set.getUserId() > 0) ? true : false);
		isValid=isValid && (!set.dataLoaded);
		String uQuery;
		String sessionIdentity=null;
		String sessionClientId=null;

		if (isValid) {
			sessionIdentity = request.getAttribute("SessionID").toString();
			sessionClientId = buildClientKey(request, set);
			isValid = false;
			uQuery="select *,`LastUpdated` > SUBTIME(UTC_TIMESTAMP(),'00:"+set.getSessionTimeout()+":00') as `Valid` "
					+ ((set.getUserId() != 1 && set.getSettingInt("TimeRestrictedAccess")==1) ? " ,(CURRENT_TIME>='"+set.getAccessStartTime()+"' and CURRENT_TIME <='"+set.getAccessEndTime()+"') as `AccessTimeValid`"
							+ ",concat(',"+set.getAccessDays()+",') like concat('%,',WEEKDAY(UTC_DATE()),',%') as `AccessDayValid`" : "")
							+" from  `session`  where  `UID`='" + set.getUserId() + "' "
							+ "and `SessionID`='" + escapeSqlString(sessionIdentity) + "' and `BrowserID`='"+escapeSqlString(sessionClientId)+"'   order by `LastUpdated` desc ";


			ResultSetWrapper rsSession = db.query(uQuery);
			try {
				if(rsSession.first()){ hasSession=true;}
				if(rsSession.getInt("Valid")==1) { isValid = true; }
				
				if(rsSession.getInt("Widerelogin")==1) {
					isValid=false;
					noUI=-2;
					set.setScriptBuffer(translate(set, "System settings was changed! Please login afresh"));
				}
				
				
				if(set.getUserId() != 1 && set.getSettingInt("TimeRestrictedAccess")==1) {
					if(rsSession.getInt("AccessTimeValid")==0 || rsSession.getInt("AccessDayValid")==0) {
						isValid=false;
					}
					set.setScriptBuffer(translate(set, "Your system usage/access time has elapsed"));
				}
			} catch (Exception e) {
			}
		}

		if(!isValid)
			handleSessionFailure(request, response, set, db, noUI, hasSession);
		else {
			set.clearScriptBuffer();
			
			if(updateToFactor) {
			uQuery="update  `session` set  `LastUpdated`=UTC_TIMESTAMP() where  `SessionID`='" + escapeSqlString(sessionIdentity) + "' ";
			db.executeUpdate(uQuery);
			updateGlobalSession(set, db);
			}
			if(set.loggedIn) {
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


	public static void handleSessionFailure(HttpServletRequest request, HttpServletResponse response, SessionSettings set, DbConnector db ,int noUI, boolean hasSession)
	{
		
		try{
			PrintWriter out;
			if(hasSession && !set.hasScriptBuffer()) {
				set.setScriptBuffer(translate(set, "Login Session Expired"));
			}
				

			
			if(isNotNullString(getRequestParam(request, "_offlinesync"))) { noUI=6;}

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
				printString(out, "{ \"relogin\":\"1\"");					
				printString(out, "}");
				
				break;
				
			case 4:
				setJavascriptContentType(response);
				setNoCacheHeaders(response);
				
				break;
			case 0:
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
				printString(out, "<script type=\"text/javascript\">pU.showScreenLoginLock();</script>");
				printString(out, "<div class='alert alert-warning'>" + translate(set, "Reload the page or resubmit the search-form") + "</div>");
				break;
			}

		} catch (Exception e) {
		}


		throwServletFinished();
	}

	
	
	public static boolean checkModuleAccess(HttpServletRequest request, SessionSettings set, DbConnector db, String module, boolean recordModule) 
	{
		return checkModuleAccess(request, set, db, module, recordModule, true);		
	}
	
	public static boolean checkModuleAccess(HttpServletRequest request, SessionSettings set, DbConnector db, String module, boolean recordModule, boolean enforce) 
	{
		try {
			if (set.fullAccess) {
				return true;
			}
			if (!set.hasModuleAccess(module) && enforce) {
				if (set.debugMode) {
					throw new StateException("You dont have the privilege to use module : " + module);
				}
				set.setStatusMessage(translate(set, "You dont have the privilege to use module") + " : " + module);
				throw new StateException("You dont have the privilege to use module : " + module);
			}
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
		return checkModulePrivilege(request, set, db, module, recordModule, true);		
	}
	
}
