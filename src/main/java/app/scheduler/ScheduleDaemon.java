/*
 * Runs one pass of messaging jobs against a database: customer and staff birthday messages, SMS
 * and mail schedules, appointment reminders, and purging of old form log rows. run() opens a
 * connection through AppHelper. In multi-server mode it finds this server's group in a master
 * table and walks every matching client database, switching to it and reloading company settings
 * before that client's jobs; otherwise it runs the jobs once on the configured database. Every job
 * reads its switches and templates from the shared SessionSettings that loadCompanySettings fills,
 * so loading must come first. runSmsSchedules also sets smsReachable, which
 * sendAppointmentReminders reads, so schedules must run before reminders.
 */
package app.scheduler;

import app.session.SessionSettings;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.error.ExtendedProperties;

import app.web2.AppHelper;
import app.web2.DefaultReport;
import app.web2.MailSender;

import java.sql.ResultSetMetaData;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

/**
 * Runnable so that an instance can be handed to a thread or executor. Each run() call is one pass,
 * while fields such as companyLoaded and smsReachable keep their values from one pass to the next
 * on the same instance.
 */
public class ScheduleDaemon implements Runnable {

    /**
     * Width of the scheduling window in minutes; every time check in this class is measured
     * against it. For example, 20 means birthday messages run from 06:00 to 06:19, schedules look
     * back 20 minutes, and reminders match from -10 to 9 minutes.
     */
    private int windowMinutes = 20;
    /**
     * The single settings object shared by every job. The constructor gives it only appProperties.
     * loadCompanySettings fills in the rest, and in multi-server mode run() overwrites its DBName
     * property for each client.
     */
    SessionSettings settings = null;

    /**
     * Set only outside multi-server mode, after a complete load, so later passes on the same
     * instance skip reloading company settings. Multi-server mode ignores it and reloads for every
     * client.
     */
    boolean companyLoaded = false;
    /**
     * Starts true and is rewritten only by runSmsSchedules outside multi-server mode, once it has
     * passed its enabled and URL checks. When it is false, sendAppointmentReminders returns before
     * both its SMS and its mail parts.
     */
    boolean smsReachable = true;
    /**
     * When true, a failed delivery raises a ConnectionException that the surrounding catch logs.
     * One-off schedule rows are also deleted only when this is true, which means after a send that
     * did not throw. It is also passed as a flag to the delivery calls in the schedule and
     * reminder jobs.
     */
    boolean throwOnFailure = false;
    /**
     * Gates most log output. Some messages are logged regardless: per-row birthday errors and
     * invalid numbers or addresses found by the schedule jobs.
     */
    boolean verbose = false;
    private String logPrefix = "";
    /**
     * Selects the per-client loop in run(), forces a settings reload on every loadCompanySettings
     * call, skips the SMS URL reachability probe, and makes settings load errors propagate.
     */
    private boolean multiServer = false;


    /**
     * Only stores its arguments and wraps appProperties in a fresh SessionSettings. No database
     * work happens until run().
     */
    public ScheduleDaemon(ExtendedProperties appProperties, int windowMinutes, boolean multiServer, String logPrefix){

        this.logPrefix = logPrefix;
        this.windowMinutes = windowMinutes;
        this.multiServer = multiServer;

        settings = new SessionSettings();
        settings.appProperties = appProperties;

    }

    /**
     * One full pass. The multi-server branch runs the job sequence once per client database, and
     * the other branch runs it once. Any exception that escapes is printed to standard output
     * without regard to verbose.
     */
    @Override
    public void run() {

        DbConnector db = null;
        try {
            // ApplicationID picks both the client types in the multi-server query and whether
            // birthday jobs run. A value of 1 selects Type 1 or 6 and sends birthdays; any other
            // value selects Type 2 or 5 and skips birthdays.
            int appId = settings.appProperties.getIntValue("ApplicationID");

            if(multiServer){

                /*
                   Connect to the master db, get the ServerGID for this serverid and then retrieve all clients on that server
                   that are enabled, are of the right type for appId and have licenses that are still valid.
                   For each client:
                   	switch to its db
                   	load company settings
                   	send birthday messages (appId 1 only)
                   	run sms schedules
                   	run mail schedules
                   	send appointment reminders
                   	purge old form log entries
                 */

                db = AppHelper.openConnection(settings);

                // The serverid property names this host in the servers table. Only a row with
                // Status 1 lets the pass continue.
                String serverId = settings.appProperties.getProperty("serverid");

                int i = 0;

                ResultSetWrapper rs = db.query("select `ServerGID` from `erprev_posrev`.`servers` where `ServerID`='" + serverId + "' and `Status`=1 ");

                // With no active row for this server, the pass ends here without visiting any
                // client database.
                if (!rs.next()) {

                    if(verbose){
                        AppHelper.logMessage(AppHelper.timestampPrefix()+ " server: " + serverId + " is not active, so Schedule Daemon task ignored ",logPrefix);
                    }

                    rs.refreshRows();
                    db.closeConnection();
                    return;
                }

                int serverGid = rs.getInt("ServerGID");
                rs.refreshRows();

                // Clients must be enabled, belong to this server group, match the type pair chosen
                // from appId, have a non-empty DB_NAME and hold a licence that expires after the
                // current UTC time.
                ResultSetWrapper clients = db.query("select `ID`,`DB_NAME` from `erprev_posrev`.`clients2` where `ServerGID`='" + serverGid + "' and `Enabled`=1 and ("+(appId==1?"`Type`=1 OR `Type`=6 ":"`Type`=2 OR `Type`=5")+")  and `DB_NAME`!='' and `LicenseExpires` > UTC_TIMESTAMP()");

                while (clients.next()) {

                    // The try wraps one client only. A failure, including the rethrow from
                    // loadCompanySettings, skips the rest of that client's jobs while the loop
                    // continues with the next client.
                    try {
                        if(verbose){
                            AppHelper.logMessage(AppHelper.daemonPrefix()+"Executing for client "+clients.getString("ID")+" "+clients.getString("DB_NAME"),logPrefix);
                        }
                        // The same connection is reused for every client. DBName is updated in the
                        // settings and the connection is switched with useDatabase before any job
                        // touches client tables.
                        settings.appProperties.setProperty("DBName", clients.getString("DB_NAME"));
                        db.useDatabase( clients.getString("DB_NAME"));
                        // In this mode settings are always reloaded, so one client's templates and
                        // switches never carry over to the next client.
                        loadCompanySettings(db);
                        if(appId == 1) {
                            sendCustomerBirthdayMessages(db);
                            sendStaffBirthdayMessages(db);
                        }
                        runSmsSchedules(db);
                        runMailSchedules(db);
                        sendAppointmentReminders(db);
                        purgeFormLog(db);

                    } catch (Exception e) {
                        if(verbose) {
                            AppHelper.logMessage(AppHelper.daemonPrefix() + " " + e.getMessage(), logPrefix);
                        }
                    }
                }

                clients.resetCursor();
                db.closeConnection();

            }else {

                // Single-database mode connects with the database given in the configured
                // properties, and nothing is switched afterwards.
                db = AppHelper.openConnection(settings);
                // Loads from the database only on the first pass of this instance. Later passes
                // reuse what was loaded, because companyLoaded is now true.
                loadCompanySettings(db);

                if(appId == 1) {
                    sendCustomerBirthdayMessages(db);
                    sendStaffBirthdayMessages(db);
                }
                runSmsSchedules(db);
                runMailSchedules(db);
                sendAppointmentReminders(db);
                purgeFormLog(db);
                db.closeConnection();
            }


        }catch(Exception e){
            e.printStackTrace(System.out);
        }
        // Reached after normal completion and after exceptions alike. A connection opened before a
        // failure is therefore closed here as well.
        if(db!=null)
        db.closeConnection();


    }

    /**
     * Deletes formlog rows whose LastUpdate is older than half the window. epochSeconds is handed
     * to FROM_UNIXTIME, which reads Unix seconds. With a window of 20 the cutoff is now minus
     * 10*60 = 600 seconds; with 25, integer division gives 12 minutes, or 720 seconds.
     */
    public void purgeFormLog( DbConnector db){

        db.tryExecuteUpdate("delete from `formlog` where  `LastUpdate` < FROM_UNIXTIME("+(AppHelper.epochSeconds() - (windowMinutes/2)*60 )+")");

    }
    /**
     * Reads only the first row of companyinfo and of companypref. It passes them to the profile
     * and system-setting loaders, then copies the birthday switches and templates under their
     * column names, which is where the birthday methods read them.
     */
    public void loadCompanySettings( DbConnector db) {

        try {

            // The reload happens for every call in multi-server mode, but only until the first
            // complete load otherwise.
            if (multiServer || !companyLoaded) {

                ResultSetWrapper info = db.query(" select * from  `companyinfo` limit 1");
                info.first();

                settings.loadClientProfile(info);

                ResultSetWrapper pref = db.query("SELECT * FROM `companypref`  limit 1");
                pref.first();

                settings.loadSystemSettings(pref);


                // Switches are stored as ints and templates as strings. The birthday methods
                // compare the switches with 1 or 0 and call isEmpty on the templates.
                settings.putSetting("SendSMSCustomerBirthday", pref.getIntOrZero("SendSMSCustomerBirthday"));
                settings.putStringSetting("SMSCustomerBirthday", pref.getString("SMSCustomerBirthday"));
                settings.putSetting("SendMailCustomerBirthday", pref.getIntOrZero("SendMailCustomerBirthday"));
                settings.putStringSetting("MailCustomerBirthdaySubject", pref.getString("MailCustomerBirthdaySubject"));
                settings.putStringSetting("MailCustomerBirthday", pref.getString("MailCustomerBirthday"));
                settings.putSetting("SendSMSStaffBirthday", pref.getIntOrZero("SendSMSStaffBirthday"));
                settings.putStringSetting("SMSStaffBirthday", pref.getString("SMSStaffBirthday"));
                settings.putSetting("SendMailStaffBirthday", pref.getIntOrZero("SendMailStaffBirthday"));
                settings.putStringSetting("MailStaffBirthdaySubject", pref.getString("MailStaffBirthdaySubject"));
                settings.putStringSetting("MailStaffBirthday", pref.getString("MailStaffBirthday"));

                // The flag is set only after every copy above has succeeded, so a failed load
                // leaves it false and the next call tries again.
                if(!multiServer){
                    companyLoaded = true;
                }
            }

        } catch (Exception e) {
               // Outside multi-server mode a load failure is swallowed, so the jobs that follow run
               // on whatever settings were loaded before. In multi-server mode it is rethrown so
               // that client is skipped.
               if(verbose){
                   AppHelper.logMessage(AppHelper.daemonPrefix() + " " + e.getMessage(), logPrefix);
               }
               if(multiServer){
                   throw new RuntimeException(e);
               }
        }

    }

    /**
     * Sends birthday mail and/or SMS to each customer row returned by DefaultReport's customer
     * birthday query. Template placeholders of the form [Column] are filled from the same row.
     * Mail and SMS are attempted independently for each row.
     */
    public void sendCustomerBirthdayMessages( DbConnector db )
    {
        try
        {
            final LocalTime now = AppHelper.currentTime();
            // Runs only in hour 6 with minute below windowMinutes. For example, with 20, it runs
            // from 06:00 to 06:19 by the time that AppHelper.currentTime returns.
            if (now.getHour() != 6 || now.getMinute() >= this.windowMinutes)
            {
                if(verbose){
                    AppHelper.logMessage(AppHelper.timestampPrefix() + " Birthday  Execution skipped",logPrefix);
                }

                return;
            }
            // With both customer switches off there is nothing to send, so the query is never run.
            if (settings.getSettingInt("SendSMSCustomerBirthday") == 0 && settings.getSettingInt("SendMailCustomerBirthday") == 0)
            {
                return;
            }

            // smsAllowed is cleared only when the SMS switch is on while SMS is disabled or no API
            // URL is set. With the switch off it stays true, but the SMS branch checks the switch
            // again.
            boolean smsAllowed =true;


            if(settings.getSettingInt("SendSMSCustomerBirthday")==1){

                if(settings.getSmsEnabled()==0){
                    smsAllowed =false;
                }
                if(settings.getSettingString("SMSAPIURL").isEmpty()){
                    smsAllowed = false;
                }
            }


            // The filter map goes to DefaultReport, whose result is appended after "SELECT". On a
            // 15 March, MonthDay is "03-15" and Month is "03"; Status is "1".
            Map map = new HashMap();
            map.put("Status", "1");
            map.put("MonthDay",AppHelper.formatToday("MM-dd"));
            map.put("Month" , AppHelper.formatToday("MM"));
            ResultSetWrapper rows = db.query("SELECT " + DefaultReport.customerBirthdayQuery(map));
            // The column metadata is read once. Every column of the row is then used as a possible
            // placeholder in the templates.
            ResultSetMetaData metaData = rows.getMetaData();
            int columnCount = metaData.getColumnCount();
            while (rows.next())
            {
                // Mail and SMS sit in separate try blocks, so a mail failure for a row still lets
                // that row's SMS go out. Each catch logs even when verbose is off.
                try
                {
                    // This condition is checked again for every row. When it fails, each row logs
                    // "settings incomplete" if verbose is on.
                    if (settings.getSettingInt("SendMailCustomerBirthday") == 1 && !settings.getSettingString("MailCustomerBirthday").isEmpty() && settings.getMailEnabled() == 1)
                    {
                        String email = rows.getString("Email");
                        if (MailSender.isValidEmail(email))
                        {
                            String mailBody = settings.getSettingString("MailCustomerBirthday");
                            String subject = settings.getSettingString("MailCustomerBirthdaySubject");
                            // Each column's value replaces every "[ColumnName]" in both subject
                            // and body. For example, a column Name with value Ann turns "Hi
                            // [Name]" into "Hi Ann"; text in brackets that matches no column stays
                            // as it is.
                            for (int col = 1; col <= columnCount; ++col)
                            {
                                String columnName = metaData.getColumnName(col);
                                String value = rows.getString(col);
                                mailBody = mailBody.replace("[" + columnName + "]", value);
                                subject = subject.replace("[" + columnName + "]", value);
                            }


                            if(verbose){
                                AppHelper.logMessage(AppHelper.daemonPrefix()+"Birthday MAIL Execution: " + email + ":" + subject  + ":" + mailBody,logPrefix);
                            }
                            // A failed send throws only when throwOnFailure is set. The mail catch
                            // below logs it, and the loop goes on to the SMS part.
                            if (!AppHelper.deliverMail(db, settings, 0, email, subject, mailBody, null, true, false, null) && throwOnFailure)
                            {
                                throw new ConnectionException("Error Sending Mail! Please ensure your Internet Connection or Mail Server is reachable and  SMS Login Credentials valid");
                            }
                        }
                        else{
                            if(verbose){
                                AppHelper.logMessage("" + email + " is an invalid mail address",logPrefix);
                            }

                        }
                    }else{

                        if(verbose){
                            AppHelper.logMessage("Birthday mail settings incomplete",logPrefix);
                        }
                    }
                }catch(Exception e){
                    AppHelper.logMessage(AppHelper.daemonPrefix()+" "+e.getMessage(),logPrefix);
                }
                try
                {
                    // smsAllowed together with the switch and a non-empty template decide the SMS
                    // part. The sender comes from the SMSSender setting.
                    if (smsAllowed && settings.getSettingInt("SendSMSCustomerBirthday") == 1 && !settings.getSettingString("SMSCustomerBirthday").isEmpty())
                    {
                        String sender = settings.getSettingString("SMSSender");
                        final String mobile = rows.getString("MobileNumber");
                        if (AppHelper.isValidPhone(mobile))
                        {
                            String smsText = settings.getSettingString("SMSCustomerBirthday");

                            // SMS uses the same [ColumnName] substitution as the mail body, over
                            // the same row.
                            for (int col = 1; col <= columnCount; ++col)
                            {
                                String columnName = metaData.getColumnName(col);
                                String value = rows.getString(col);
                                smsText = smsText.replace("[" + columnName + "]", value);
                            }

                            if(verbose){
                                AppHelper.logMessage(AppHelper.daemonPrefix()+"Birthday SMS Execution: " + mobile + ":" + smsText,logPrefix);
                            }

                            if (!AppHelper.deliverSms(settings,mobile, sender, smsText, true, false, null) && this.throwOnFailure)
                            {
                                throw new ConnectionException("Error Sending SMS! Please ensure your Internet Connection or SMS Server is reachable and  SMS Login Credentials valid");
                            }
                        }
                        else{
                            if(verbose) {
                                AppHelper.logMessage("" + mobile + "is an invalid number", logPrefix);
                            }
                        }
                    }else{

                        if(verbose){
                            AppHelper.logMessage("Birthday sms settings incomplete",logPrefix);
                        }
                    }
                }catch(Exception e){
                    AppHelper.logMessage(AppHelper.daemonPrefix()+" "+e.getMessage(),logPrefix);
                }
            }
            // The cursor is reset only after every row has been handled. An exception from the
            // query or the metadata skips this line and goes to the outer catch.
            rows.resetCursor();
        }
        catch (Exception e)
        {
            if(verbose){
                AppHelper.logMessage(AppHelper.daemonPrefix() + " " + e.getMessage(), logPrefix);
            }

        }
    }

    /**
     * Mirrors the customer birthday job, with the staff switches and templates and DefaultReport's
     * staff birthday query. The time gate, substitution and error handling are the same.
     */
    public void sendStaffBirthdayMessages( DbConnector db ){
        try{
            final LocalTime now = AppHelper.currentTime();
            // Uses the same gate as the customer birthdays, from 06:00 up to but not including
            // 06:00+windowMinutes.
            if (now.getHour() != 6 || now.getMinute() >= this.windowMinutes)
            {

               if(verbose){
                   AppHelper.logMessage(AppHelper.timestampPrefix() + " Birthday  Execution skipped",logPrefix);

               }
                return;
            }
            // Returns before querying when neither staff SMS nor staff mail is switched on.
            if (settings.getSettingInt("SendSMSStaffBirthday") == 0 && settings.getSettingInt("SendMailStaffBirthday") == 0)
            {
                return;
            }


            boolean smsAllowed =true;


            // Same rule as for customers: smsAllowed turns false only when the staff SMS switch is
            // on but SMS is disabled or has no API URL.
            if(settings.getSettingInt("SendSMSStaffBirthday")==1){

                if(settings.getSmsEnabled()==0){
                    smsAllowed =false;
                }
                if(settings.getSettingString("SMSAPIURL").isEmpty()){
                    smsAllowed = false;
                }
            }

            Map map = new HashMap();
            map.put("Status", "1" );
            map.put("MonthDay",AppHelper.formatToday("MM-dd"));
            map.put("Month" , AppHelper.formatToday("MM"));
            // The same MonthDay, Month and Status filters as the customer query, here for staff.
            ResultSetWrapper rows = db.query("SELECT " + DefaultReport.staffBirthdayQuery(map));
            ResultSetMetaData metaData = rows.getMetaData();
            int columnCount = metaData.getColumnCount();
            while (rows.next())
            {
                // Each staff row gets separate mail and SMS attempts. A failure in one is logged
                // without regard to verbose and does not block the other.
                try
                {
                    if (settings.getSettingInt("SendMailStaffBirthday") == 1 && !settings.getSettingString("MailStaffBirthday").isEmpty() && settings.getMailEnabled() == 1)
                    {
                        String email = rows.getString("Email");
                        if (MailSender.isValidEmail(email))
                        {
                            String mailBody = settings.getSettingString("MailStaffBirthday");
                            String subject = settings.getSettingString("MailStaffBirthdaySubject");
                            // Every "[ColumnName]" in the staff subject and body is replaced with
                            // that column's value from the current row.
                            for (int col = 1; col <= columnCount; ++col)
                            {
                                String columnName = metaData.getColumnName(col);
                                String value = rows.getString(col);
                                mailBody = mailBody.replace("[" + columnName + "]", value);
                                subject = subject.replace("[" + columnName + "]", value);
                            }

                            if(verbose){
                               AppHelper.logMessage(AppHelper.daemonPrefix()+"Birthday MAIL Execution: " + email + ":" + subject  + ":" + mailBody,logPrefix);
                            }


                            if (!AppHelper.deliverMail(db, settings, 0, email, subject, mailBody, null, true, false, null) && throwOnFailure)
                            {
                                throw new ConnectionException("Error Sending Mail! Please ensure your Internet Connection or Mail Server is reachable and  SMS Login Credentials valid");
                            }
                        }
                        else{
                            if(verbose){
                                 AppHelper.logMessage("" + email + " is an invalid mail address",logPrefix);
                            }

                        }
                    }else{

                        if(verbose){
                            AppHelper.logMessage("Birthday mail settings incomplete",logPrefix);
                        }
                    }
                }catch(Exception e){
                    AppHelper.logMessage(AppHelper.daemonPrefix()+" "+e.getMessage(),logPrefix);
                }
                try
                {
                    // The staff SMS goes out only when allowed, switched on and given a non-empty
                    // template.
                    if (smsAllowed && settings.getSettingInt("SendSMSStaffBirthday") == 1 && !settings.getSettingString("SMSStaffBirthday").isEmpty())
                    {
                        String sender = settings.getSettingString("SMSSender");
                        final String mobile = rows.getString("MobileNumber");
                        if (AppHelper.isValidPhone(mobile))
                        {
                            String smsText = settings.getSettingString("SMSStaffBirthday");

                            for (int col = 1; col <= columnCount; ++col)
                            {
                                String columnName = metaData.getColumnName(col);
                                String value = rows.getString(col);
                                smsText = smsText.replace("[" + columnName + "]", value);
                            }

                            if(verbose){
                                AppHelper.logMessage(AppHelper.daemonPrefix()+"Birthday SMS Execution: " + mobile + ":" + smsText,logPrefix);
                            }

                            if (!AppHelper.deliverSms(settings,mobile, sender, smsText, true, false, null) && this.throwOnFailure)
                            {
                                throw new ConnectionException("Error Sending SMS! Please ensure your Internet Connection or SMS Server is reachable and  SMS Login Credentials valid");
                            }
                        }
                        else{

                            if(verbose) {
                                AppHelper.logMessage("" + mobile + "is an invalid number", logPrefix);
                            }
                        }
                    }else{

                        if(verbose){
                            AppHelper.logMessage("Birthday sms settings incomplete",logPrefix);
                        }
                    }
                }catch(Exception e){
                    AppHelper.logMessage(AppHelper.daemonPrefix()+" "+e.getMessage(),logPrefix);
                }
            }
            rows.resetCursor();
        }
        catch (Exception e)
        {
            if(verbose){
               AppHelper.logMessage(AppHelper.daemonPrefix() + " " + e.getMessage(), logPrefix);
            }

        }
    }


    /**
     * Sends due rows of smsschedules, either to fixed numbers or to each row of a custom query.
     * The early ConnectionExceptions are a way of leaving the method: the outer catch only logs
     * their message when verbose is on.
     */
    public void runSmsSchedules( DbConnector db){

            try
            {

                if (this.settings.getSmsEnabled() == 0)
                {
                    throw new ConnectionException("SMS sending not enabled");
                }

                // SMSScheduleEnabled gates this job, and runMailSchedules checks it too.
                if (settings.getSettingInt("SMSScheduleEnabled") == 0)
                {
                    throw new ConnectionException("SMS Scheduling not enabled");

                }
                if (settings.getSettingString("SMSAPIURL").isEmpty())
                {
                    throw new ConnectionException("SMS API NOT PROVIDED");
                }

                // In multi-server mode no probe is made and smsReachable keeps its value. In
                // single mode the probe result is stored so that sendAppointmentReminders can skip
                // when the API is down.
                if (!multiServer) {
                    this.smsReachable = AppHelper.isUrlReachable(settings.getSettingString("SMSAPIURL"), 1000, false);
                    if (!this.smsReachable) {

                        throw new ConnectionException("SMS API Server not reachable. Check Your Internet Connection");
                    }
                }

                String sender = settings.getSettingString("SMSSender");


                // Returns recurring rows (ScheduleDateTime NULL) and one-off rows due within the
                // last windowMinutes up to now in UTC. It also adds the database's current UTC
                // month and weekday as three letters (e.g. "Mar", "Fri"), the day of month, the
                // hour and the minute, so that all matching uses the database clock.
                String query = "select *,LEFT(MONTHNAME(UTC_DATE()),3) as `MonthName` ,LEFT(DAYNAME(UTC_DATE()),3) as `WeekDay` ,DAYOFMONTH(UTC_DATE()) as `DayOfMonth`, HOUR(UTC_TIMESTAMP()) as `Hour`, MINUTE(UTC_TIMESTAMP()) as `Minute` from `smsschedules` where ( `ScheduleDateTime` >=Date_SUB(UTC_TIMESTAMP(),interval " + this.windowMinutes + " MINUTE) AND `ScheduleDateTime`<=UTC_TIMESTAMP()) OR `ScheduleDateTime` IS NULL";
                ResultSetWrapper rows = db.query(query);

                while (rows.next()) {
                    try {
                    boolean execute = false;
                    // one-off schedules always run; recurring ones match month, weekday, day and hour, then a minute within the window
                    if (AppHelper.isNotBlank(rows.getString("ScheduleDateTime"))) {
                        execute = true;
                    } else if ((rows.getString("Mon").equals("*") || rows.getString("Mon").contains(rows.getString("MonthName"))) && (rows.getString("WeD").equals("*") || rows.getString("WeD").contains(rows.getString("WeekDay"))) && (rows.getString("Day").equals("*") || (("," + rows.getString("Day") + ",").contains(("," + rows.getString("DayOfMonth") + ","))))) {

                        // Reached only when month, weekday and day matched. Mon and WeD match by
                        // substring, so "Jan,Mar" matches "Mar". Day is compared as a
                        // comma-wrapped list, so "1,15" matches 15 but not 5.
                        if (!rows.getString("Min").equals("*")) {
                            String[] minutes = rows.getString("Min").split(",");
                            for (String min : minutes) {

                                // The range test below discards any parsed value outside 0 to 59,
                                // so a bad entry only fails to match.
                                int setMinute = AppHelper.parseMinuteValue(min);
                                int currentMinute = rows.getInt("Minute");
                                // A listed minute matches when it lies within the last window
                                // minutes up to current, wrapping past the hour. For example, at
                                // minute 30 with window 20, minutes 11 to 30 match, and at minute 5
                                // minutes 46 to 5 match; a minute above the current one is of the
                                // previous hour, so the hour list is checked for that hour.
                                int setHour = (rows.getInt("Hour") + (setMinute > currentMinute ? 23 : 0)) % 24;
                                if (setMinute >= 0 && setMinute < 60 && (currentMinute - setMinute + 60) % 60 < this.windowMinutes && hourListed(rows.getString("Hou"), setHour)) {
                                    execute = true;
                                    break;
                                }
                            }
                        } else {
                            // With Min "*", the row runs on every pass made during a listed hour.
                            execute = hourListed(rows.getString("Hou"), rows.getInt("Hour"));
                        }
                    }
                    if (execute) {

                        // A non-empty CustomQuery is resolved by AppHelper and run. One SMS is
                        // built for each row it returns.
                        if (AppHelper.isNotBlank(rows.getString("CustomQuery"))) {
                            ResultSetWrapper customRows = db.query(AppHelper.resolveQuery(rows.getString("CustomQuery")));
                            ResultSetMetaData metaData = customRows.getMetaData();
                            int columnCount = metaData.getColumnCount();
                            while (customRows.next()) {
                                String s1 = "";
                                // ToField names a column of the custom query that holds the
                                // number. When it is blank, the schedule's fixed To value is used
                                // for every row.
                                String toField = rows.getString("ToField");
                                String mobile ;
                                if (AppHelper.isNotBlank(toField)) {
                                    mobile = customRows.getString(toField);
                                } else {
                                    mobile = rows.getString("To");
                                }
                                if (AppHelper.isValidPhone(mobile)) {
                                    String message = rows.getString("Message");

                                    // Placeholders here use braces, "{ColumnName}", unlike the
                                    // square brackets of the birthday templates.
                                    for (int col = 1; col <= columnCount; ++col) {
                                        final String columnName = metaData.getColumnName(col);
                                        final String value = customRows.getString(col);
                                        message = message.replace("{" + columnName + "}", value);
                                    }

                                    if(verbose){
                                       AppHelper.logMessage(AppHelper.daemonPrefix()+"Schedule SMS Execution: " + mobile + ":" + message,logPrefix);
                                    }

                                    if (!AppHelper.deliverSms(settings,mobile, sender, message, throwOnFailure, false, null) && throwOnFailure) {
                                        throw new ConnectionException("Error Sending SMS! Please ensure your Internet Connection or SMS Server is reachable and  SMS Login Credentials valid");
                                    }
                                } else {

                                    // Invalid numbers are logged even when verbose is off. The
                                    // remaining custom rows are still processed.
                                    AppHelper.logMessage("" + mobile + "is an invalid number",logPrefix);

                                }
                            }
                            customRows.resetCursor();


                        } else {

                            if(verbose){
                                AppHelper.logMessage(AppHelper.daemonPrefix()+"Schedule SMS Execution: " + rows.getString("To") + ":" + rows.getString("Message"),logPrefix);
                            }

                            // Without a custom query, To may hold several comma-separated numbers.
                            // They are split and passed together in one delivery call.
                            if (!AppHelper.deliverSms(settings,rows.getString("To").split(","), sender, rows.getString("Message"), throwOnFailure, false, null) && throwOnFailure) {
                                throw new ConnectionException("Error Sending SMS! Please ensure your Internet Connection or SMS Server is reachable and  SMS Login Credentials valid");
                            }
                        }

                        // One-off rows are deleted only when throwOnFailure is set, which is after
                        // a send that did not throw. Otherwise they stay, and the time filter of
                        // the query drops them once they are more than windowMinutes old.
                        // Recurring rows get DateTimeLastExecuted stamped.
                        if (AppHelper.isNotBlank(rows.getString("ScheduleDateTime"))) {
                            if (throwOnFailure) {
                                db.tryExecuteUpdate("delete from `smsschedules`  where `ID`=" + rows.getString("ID"));
                            }
                        } else {
                            db.tryExecuteUpdate("update `smsschedules` set `DateTimeLastExecuted`=UTC_TIMESTAMP() where `ID`=" + rows.getString("ID"));
                        }
                    }
                    } catch (Exception e) {
                        // The catch is per schedule row, so one failing row does not stop the rows
                        // after it.
                        if(verbose){
                            AppHelper.logMessage(AppHelper.daemonPrefix()+" "+e.getMessage(),logPrefix);
                        }
                    }

                }
                rows.resetCursor();
            }catch(Exception e){
                if(verbose){
                    AppHelper.logMessage(AppHelper.daemonPrefix()+" "+e.getMessage(),logPrefix);
                }
            }

    }


    /** Whether a schedule's hour list ("*" or comma-separated hours) holds the given hour. */
    private static boolean hourListed(String hours, int hour) {
        // The hour list is comma-wrapped before searching, so "1,12" matches 1 and 12 but not 2.
        return hours.equals("*") || ("," + hours + ",").contains("," + hour + ",");
    }

    /**
     * Works like runSmsSchedules but sends mail from mailschedules, with Subject and SendUsing
     * taken from each row. No reachability probe is made.
     */
    public void runMailSchedules(DbConnector db){

        try
        {

            if (settings.getMailEnabled() == 0)
            {
                throw new ConnectionException("EMail sending not enabled");
            }

            // Mail scheduling is gated by the same SMSScheduleEnabled switch as SMS scheduling.
            if (settings.getSettingInt("SMSScheduleEnabled") == 0)
            {
                throw new ConnectionException("SMS/Email Scheduling not enabled");

            }

            // A mail provider value of 5 stops the whole job before any query runs.
            if(settings.getMailProvider() == 5){
                throw new ConnectionException("Specified Mail Provider is not allowed to be used for direct mails");
            }

            // The query and the computed time columns are the same as for SMS, applied to
            // mailschedules.
            String query = "select *,LEFT(MONTHNAME(UTC_DATE()),3) as `MonthName` ,LEFT(DAYNAME(UTC_DATE()),3) as `WeekDay` ,DAYOFMONTH(UTC_DATE()) as `DayOfMonth`, HOUR(UTC_TIMESTAMP()) as `Hour`, MINUTE(UTC_TIMESTAMP()) as `Minute` from `mailschedules` where ( `ScheduleDateTime` >=Date_SUB(UTC_TIMESTAMP(),interval " + this.windowMinutes + " MINUTE) AND `ScheduleDateTime`<=UTC_TIMESTAMP()) OR `ScheduleDateTime` IS NULL";
            ResultSetWrapper rows = db.query(query);

            while (rows.next()) {
                try {
                boolean execute = false;
                if (AppHelper.isNotBlank(rows.getString("ScheduleDateTime"))) {
                    execute = true;
                } else if ((rows.getString("Mon").equals("*") || rows.getString("Mon").contains(rows.getString("MonthName"))) && (rows.getString("WeD").equals("*") || rows.getString("WeD").contains(rows.getString("WeekDay"))) && (rows.getString("Day").equals("*") || (("," + rows.getString("Day") + ",").contains(("," + rows.getString("DayOfMonth") + ","))))) {

                    if (!rows.getString("Min").equals("*")) {
                        String[] minutes = rows.getString("Min").split(",");
                        for (String min : minutes) {

                            int setMinute = AppHelper.parseMinuteValue(min);
                            int currentMinute = rows.getInt("Minute");
                            // The same wrap rule as in the SMS job: a listed minute above the
                            // current minute counts as the previous hour, and that hour must be
                            // listed.
                            int setHour = (rows.getInt("Hour") + (setMinute > currentMinute ? 23 : 0)) % 24;
                            if (setMinute >= 0 && setMinute < 60 && (currentMinute - setMinute + 60) % 60 < this.windowMinutes && hourListed(rows.getString("Hou"), setHour)) {
                                execute = true;
                                break;
                            }
                        }
                    } else {
                        execute = hourListed(rows.getString("Hou"), rows.getInt("Hour"));
                    }
                }
                if (execute) {

                    if (AppHelper.isNotBlank(rows.getString("CustomQuery"))) {
                        ResultSetWrapper customRows = db.query(AppHelper.resolveQuery(rows.getString("CustomQuery")));
                        ResultSetMetaData metaData = customRows.getMetaData();
                        int columnCount = metaData.getColumnCount();
                        while (customRows.next()) {
                            // Here ToField must name a column of the custom query. Unlike the SMS
                            // job, there is no fallback to a fixed address.
                            String email = customRows.getString(rows.getString("ToField"));

                            if (MailSender.isValidEmail(email)) {
                                String message = rows.getString("Message");

                                for (int col = 1; col <= columnCount; ++col) {
                                    final String columnName = metaData.getColumnName(col);
                                    final String value = customRows.getString(col);
                                    message = message.replace("{" + columnName + "}", value);
                                }

                                if(verbose){
                                    AppHelper.logMessage(AppHelper.daemonPrefix()+"Schedule MAIL Execution: " + email + ":" + message,logPrefix);
                                }

                                // Each row's SendUsing value is passed to deliverMail, along with
                                // its Subject and the message after substitution.
                                if (!AppHelper.deliverMail(db, settings, rows.getInt("SendUsing"),email, rows.getString("Subject"), message, null, throwOnFailure, false, null) && throwOnFailure) {
                                    throw new ConnectionException("Error Sending Mail! Please ensure your Internet Connection or Mail Server is reachable and  SMS Login Credentials valid");
                                }


                            } else {
                                AppHelper.logMessage(""+email+" is an invalid mail address",logPrefix);
                            }
                        }
                        customRows.resetCursor();


                    } else {

                        if(verbose){
                            AppHelper.logMessage(AppHelper.daemonPrefix()+"Schedule Mail Execution: " + rows.getString("ToField") + ":" + rows.getString("Message"),logPrefix);
                        }

                        // Without a custom query, ToField itself holds the recipient address
                        // rather than a column name.
                        if (!AppHelper.deliverMail(db,settings, rows.getInt("SendUsing"), rows.getString("ToField"), rows.getString("Subject"), rows.getString("Message"), null, throwOnFailure, false, null) && throwOnFailure) {

                            throw new ConnectionException("Error Sending Mail! Please ensure your Internet Connection or SMS Server is reachable and  Mail Login Credentials valid");
                        }
                    }

                    // Same clean-up rule as SMS: a one-off row is deleted only under
                    // throwOnFailure, and a recurring row gets its last-run time stamped.
                    if (AppHelper.isNotBlank(rows.getString("ScheduleDateTime"))) {
                        if (throwOnFailure) {
                            db.tryExecuteUpdate("delete from `mailschedules`  where `ID`=" + rows.getString("ID"));
                        }
                    } else {
                        db.tryExecuteUpdate("update `mailschedules` set `DateTimeLastExecuted`=UTC_TIMESTAMP() where `ID`=" + rows.getString("ID"));
                    }
                }
                } catch (Exception e) {
                    if(verbose){
                        AppHelper.logMessage(AppHelper.daemonPrefix()+" "+e.getMessage(),logPrefix);
                    }
                }

            }
            rows.resetCursor();
        }catch(Exception e){
            if(verbose){
                AppHelper.logMessage(AppHelper.daemonPrefix()+" "+e.getMessage(),logPrefix);
            }
        }

    }

    /**
     * Sends today's appointment reminders by SMS and by mail, to staff and to customers. A booking
     * is picked when its reminder time, which is the appointment time minus the lead minutes,
     * falls within half a window of the current UTC time.
     */
    public void sendAppointmentReminders(DbConnector db){

        try
        {

            // Outside multi-server mode, a failed SMS probe earlier in the pass skips the mail
            // reminders as well as the SMS ones.
            if(!multiServer && !smsReachable){
                return;
            }

            if(settings.getRenderServices()==0){
                return;
            }

            // A window of 20 gives " -10 and 9", and 21 gives " -10 and 10". The resulting range
            // is windowMinutes values wide.
            String window = " -"+(windowMinutes/2) + " and "+((windowMinutes-1)/2);

            if(settings.getSmsEnabled() == 1 && AppHelper.isNotBlank(settings.getSettingString("SMSAPIURL"))) {


                // For example, a 14:00 appointment with MinB4StaffNotify 30 has its reminder time
                // at 13:30. At 13:25 UTC the difference is -5, which lies within -10..9 for a
                // window of 20, so the reminder is sent.
                ResultSetWrapper rows = db.query("select `servicebooking`.`StaffNotifySMS` as `SMS` ,`staff`.`MobileNumber`  ,DATE_SUB(`DateAppointment_`,INTERVAL `MinB4StaffNotify` MINUTE) as `ReminderTime` from `servicebooking`,`staff` where `servicebooking`.`StaffID`=`staff`.`ID`  and `servicebooking`.`DateAppointment`= UTC_DATE() and `servicebooking`.`MinB4StaffNotify`>0 and `servicebooking`.`StaffNotifySMS`!='' and `staff`.`MobileNumber`!='' and TIMESTAMPDIFF(MINUTE , DATE_SUB(`DateAppointment_`, INTERVAL `MinB4StaffNotify` MINUTE),UTC_TIME()) between "+window);
                while (rows.next()) {

                    if(verbose){
                        AppHelper.logMessage(AppHelper.daemonPrefix()+" Reminder SMS Execution: " + rows.getString("MobileNumber") + ":" + rows.getString("SMS"),logPrefix);
                    }

                    // This throw is caught only by the method's outer catch. With throwOnFailure
                    // set, one failed send skips every later reminder in this call, mail included.
                    if (!AppHelper.deliverSms(settings,rows.getString("MobileNumber"), settings.getSettingString("SMSSender"), rows.getString("SMS"), throwOnFailure, false, null) && throwOnFailure) {
                        throw new ConnectionException("Error Sending SMS! Please ensure your Internet Connection or SMS Server is reachable and  SMS Login Credentials valid");
                    }
                }
                rows.refreshRows();



                // Customer SMS reminders also require CanReceiveSMS = 1 on the customer.
                ResultSetWrapper customerRows = db.query("select `servicebooking`.`CustomerNotifySMS` as `SMS` ,`customers`.`MobileNumber`  ,DATE_SUB(`DateAppointment_`,INTERVAL `MinB4CustomerNotify` MINUTE) as `ReminderTime` from `servicebooking`,`customers` where `servicebooking`.`CustomerID`=`customers`.`ID`  and `servicebooking`.`DateAppointment`= UTC_DATE() and `servicebooking`.`MinB4CustomerNotify`>0 and `servicebooking`.`CustomerNotifySMS`!='' and `customers`.`MobileNumber`!='' and `customers`.`CanReceiveSMS`=1 and TIMESTAMPDIFF(MINUTE , DATE_SUB(`DateAppointment_`, INTERVAL `MinB4CustomerNotify` MINUTE),UTC_TIME()) between "+window);

                while (customerRows.next()) {

                    if(verbose){
                        AppHelper.logMessage(AppHelper.daemonPrefix()+" Reminder SMS Execution: " + customerRows.getString("MobileNumber") + ":" + customerRows.getString("SMS"),logPrefix);
                    }

                    if (!AppHelper.deliverSms(settings,customerRows.getString("MobileNumber"), settings.getSettingString("SMSSender"), customerRows.getString("SMS"), throwOnFailure, false, null) && throwOnFailure) {
                        throw new ConnectionException("Error Sending SMS! Please ensure your Internet Connection or SMS Server is reachable and  SMS Login Credentials valid");
                    }
                }
                customerRows.refreshRows();

            }

            // The mail part depends only on the mail switch, not on whether the SMS part ran.
            if(settings.getMailEnabled() == 1){

                // One subject is shared by every reminder mail in this call, built from the
                // company name and the appointment label.
                String reminderSubject = settings.getCompanyName()+" "+settings.getApptLabel()+" Reminder";
                ResultSetWrapper rows;
                // Staff mail reminders need a non-null StaffNotifyEmail and a non-empty ExMail.
                // The body may be an empty string.
                rows = db.query("select `servicebooking`.`StaffNotifyEmail` as `MailBody` ,`staff`.`ExMail` as `Email` ,DATE_SUB(`DateAppointment_`,INTERVAL `MinB4StaffNotify` MINUTE) as `ReminderTime` from `servicebooking`,`staff` where `servicebooking`.`StaffID`=`staff`.`ID`  and `servicebooking`.`DateAppointment`= UTC_DATE() and `servicebooking`.`MinB4StaffNotify`>0 and `servicebooking`.`StaffNotifyEmail` is not null and `staff`.`ExMail`!='' and TIMESTAMPDIFF(MINUTE , DATE_SUB(`DateAppointment_`, INTERVAL `MinB4StaffNotify` MINUTE),UTC_TIME()) between "+window);

                while (rows.next()) {

                    if(verbose){
                        AppHelper.logMessage(AppHelper.daemonPrefix()+" Reminder Email Execution: " + rows.getString("Email") + ":" + rows.getString("MailBody"),logPrefix);
                    }

                    // The return value of this shorter deliverMail call is ignored, so a failed
                    // mail never interrupts the loop.
                    AppHelper.deliverMail(db, this.settings, 0, rows.getString("Email"), reminderSubject, rows.getString("MailBody"), null, true);

                }
                rows.refreshRows();





                // Customer mail reminders also require CanReceiveEmail = 1 and a non-empty Email.
                ResultSetWrapper customerRows = db.query("select `servicebooking`.`CustomerNotifyEmail`  as `MailBody` ,`customers`.`Email`  ,DATE_SUB(`DateAppointment_`,INTERVAL `MinB4CustomerNotify` MINUTE) as `ReminderTime` from `servicebooking`,`customers` where `servicebooking`.`CustomerID`=`customers`.`ID`  and `servicebooking`.`DateAppointment`= UTC_DATE() and `servicebooking`.`MinB4CustomerNotify`>0 and `servicebooking`.`CustomerNotifyEmail` is not null and `customers`.`Email`!='' and `customers`.`CanReceiveEmail`=1 and TIMESTAMPDIFF(MINUTE , DATE_SUB(`DateAppointment_`, INTERVAL `MinB4CustomerNotify` MINUTE),UTC_TIME()) between "+window);

                while (customerRows.next()) {

                    if(verbose){
                        AppHelper.logMessage(AppHelper.daemonPrefix()+" Reminder Email Execution: " +  customerRows.getString("Email") + ":" + customerRows.getString("MailBody"),logPrefix );
                    }
                    AppHelper.deliverMail(db, this.settings, 0, customerRows.getString("Email"), reminderSubject, customerRows.getString("MailBody"), null, true);
                }
                customerRows.refreshRows();

            }

        }catch(Exception e){
            if(verbose) {
                AppHelper.logMessage(AppHelper.daemonPrefix() + " " + e.getMessage(), logPrefix);
            }
        }


    }
}
