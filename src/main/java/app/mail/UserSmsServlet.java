/*
 * Serves the Send SMS page. With rpMode 4 or 5 it processes a submission; values 1 to 3 add
 * nothing; any other value builds the compose form, which posts back with rpMode 4. Processing
 * turns the To value into a comma list of mobile numbers, either by expanding a group keyword
 * through a database query or by cleaning typed input. It then either inserts a row into
 * smsschedules or sends at once through AppHelper.sendSmsBatch. Errors go to the settings footer
 * buffer and successes to the header buffer, and the method ends by passing content and rpMode to
 * AppHelper.writeOutput.
 */
package app.mail;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "User_SMS", urlPatterns = {"/User_SMS", "/User_SMS.jsp"})
public class UserSmsServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        AppHelper.initPage(request, response, settings, db);
        // Checks access for the listed module codes before any parameter is read; each recipient
        // group below repeats the check with its own narrower code list.
        AppHelper.checkModuleAccess2(request, settings, db, "211,212,214,215,217,219", true);
        AppHelper.getScriptName(request);
        String scriptName = "";
        StringBuilder content = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        // Any non-blank debug parameter turns on debug mode: submission records and success
        // messages are skipped, sendSmsBatch receives the flag, and the output mode is forced to 5
        // at the end.
        boolean isDebug = AppHelper.isNotBlank(AppHelper.getParam(request, "debug"));

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    if (false) throw new SQLException();
                    // The submission record is taken before any validation, so it runs even when a
                    // later step throws.
                    if (!isDebug) {
                        AppHelper.recordSubmission(request, db, settings);
                    }

                    String targetParam = AppHelper.getParamValue(request, "To");
                    // Keeps the text as typed, such as a group keyword, for the activity log,
                    // because targetParam is replaced by the expanded number list below.
                    String originalTarget = targetParam;
                    String senderId = settings.getSettingString("SMSSender");
                    // With no SMSSender setting, the sender falls back to the company name with
                    // spaces removed, cut by substringRange(…, 0, 11); the sender is used only for
                    // immediate sends and is not stored with schedules.
                    if (senderId.isEmpty()) {
                        senderId = AppHelper.substringRange(settings.getCompanyName().replace(" ", ""), 0, 11);
                    }
                    String messageBody = AppHelper.normalizeBody(AppHelper.getRequestParam(request, "body"));
                    // Group keywords are compared case-insensitively. Each group branch queries
                    // one table, skips blank numbers and replaces targetParam with a comma-joined
                    // list; any To value that is not a keyword is treated as typed numbers.
                    if (AppHelper.equalsIgnoreCaseSafe(targetParam, "ALLCUSTOMERSGLOBALLY") || AppHelper.equalsIgnoreCaseSafe(targetParam, "ALLCUSTOMERS") || AppHelper.equalsIgnoreCaseSafe(targetParam, "SELECTEDCUSTOMERS")) {

                        AppHelper.checkModuleAccess2(request, settings, db, "211,214", true);

                        String selectedIds = AppHelper.getParamValue(request, "IDS");
                        // The SELECTED form requires IDS; the ALL forms accept IDS too and then
                        // narrow the query to those ids.
                        if (AppHelper.equalsIgnoreCaseSafe(targetParam, "SELECTEDCUSTOMERS") && AppHelper.isBlank(selectedIds)) {
                            throw new ConnectionException("No records was specified");
                        }
                        String sql = "select distinct `MobileNumber` from `customers` where `CanReceiveSMS`=1";
                        if (AppHelper.isNotBlank(selectedIds)) {
                            // toIdList parses each id as a long, so a non-numeric id throws
                            // NumberFormatException and the request ends with that message in the
                            // footer before the query runs.
                            sql += " and `ID` in (" + toIdList(selectedIds) + ")";
                        }
                        // Location filter: ALLCUSTOMERS is always limited to the session location,
                        // ALLCUSTOMERSGLOBALLY only when isAccessAllowed(211) is false, and
                        // SELECTEDCUSTOMERS never.
                        if (AppHelper.equalsIgnoreCaseSafe(targetParam, "ALLCUSTOMERS") || (AppHelper.equalsIgnoreCaseSafe(targetParam, "ALLCUSTOMERSGLOBALLY") && !settings.isAccessAllowed(211))) {
                            sql += " and `LocationID`=" + settings.getLocationId();
                        }
                        ResultSetWrapper rs = db.query(sql);
                        String mobileList = "";
                        // Builds the list without a leading comma. DISTINCT in the query removes
                        // repeated numbers, and blank numbers are skipped so they add no empty
                        // entries. Example: rows 111, empty and 222 give "111,222".
                        while (rs.next()) {
                            if (AppHelper.isBlank(rs.getString("MobileNumber"))) {
                                continue;
                            }
                            if (mobileList.isEmpty()) {
                                mobileList = rs.getString("MobileNumber");
                            } else {
                                mobileList = mobileList + "," + rs.getString("MobileNumber");
                            }

                        }
                        rs.refreshRows();
                        // An empty result leaves targetParam blank, which the check after the
                        // branches reports as "Mobile Numbers not provided".
                        targetParam = AppHelper.trimTrailing(mobileList, ',');
                    } else if (AppHelper.equalsIgnoreCaseSafe(targetParam, "ALLWALKIN") || AppHelper.equalsIgnoreCaseSafe(targetParam, "SELECTED-WALKIN-CUSTOMERS")) {

                        // Walk-in numbers come from customers1 and its Mobile column, and access
                        // is checked with checkModuleAccess rather than checkModuleAccess2.
                        AppHelper.checkModuleAccess(request, settings, db, "215", true);

                        String selectedIds = AppHelper.getParamValue(request, "IDS");
                        String mobileList = "";
                        if (AppHelper.equalsIgnoreCaseSafe(targetParam, "SELECTED-WALKIN-CUSTOMERS") && AppHelper.isBlank(selectedIds)) {
                            throw new ConnectionException("No records was specified");
                        }

                        // The always-true where 1 lets every optional filter start with " and".
                        String sql = "select distinct `Mobile` from `customers1` where 1 ";
                        if (AppHelper.isNotBlank(selectedIds)) {
                            sql += " and `ID` in (" + toIdList(selectedIds) + ")";
                        }
                        // Only ALLWALKIN is limited to the session location, and only when
                        // CustomerAttachedToLocation is 1.
                        if (AppHelper.equalsIgnoreCaseSafe(targetParam, "ALLWALKIN") && settings.getSettingInt("CustomerAttachedToLocation") == 1) {
                            sql = sql + " and `LocationID`=" + settings.getLocationId();
                        }
                        ResultSetWrapper rs = db.query(sql);
                        while (rs.next()) {
                            if (AppHelper.isBlank(rs.getString("Mobile"))) {
                                continue;
                            }
                            if (mobileList.isEmpty()) {
                                mobileList = rs.getString("Mobile");
                            } else {
                                mobileList = mobileList + "," + rs.getString("Mobile");
                            }

                        }
                        rs.refreshRows();
                        targetParam = AppHelper.trimTrailing(mobileList, ',');
                    } else if (AppHelper.equalsIgnoreCaseSafe(targetParam, "ALLUSERS") || AppHelper.equalsIgnoreCaseSafe(targetParam, "SELECTEDUSERS")) {

                        AppHelper.checkModuleAccess(request, settings, db, "217", true);

                        String selectedIds = AppHelper.getParamValue(request, "IDS");
                        if (AppHelper.equalsIgnoreCaseSafe(targetParam, "SELECTEDUSERS") && AppHelper.isBlank(selectedIds)) {
                            throw new ConnectionException("No records was specified");
                        }
                        // Users are reached through staff: the subquery takes the StaffID of
                        // enabled users, optionally narrowed by UID, so IDS here are user ids, not
                        // staff ids.
                        String sql = "select distinct `MobileNumber` from `staff` where `ID` in ( select `StaffID` from `users` where `Enabled`=1";
                        if (AppHelper.isNotBlank(selectedIds)) {
                            sql += " and `UID` in (" + toIdList(selectedIds) + ")";
                        }
                        // Closes the subquery after the optional UID filter; appending it earlier
                        // would put that filter outside the subquery.
                        sql += ")";
                        ResultSetWrapper rs = db.query(sql);
                        String mobileList = "";
                        while (rs.next()) {
                            if (AppHelper.isBlank(rs.getString("MobileNumber"))) {
                                continue;
                            }
                            if (mobileList.isEmpty()) {
                                mobileList = rs.getString("MobileNumber");
                            } else {
                                mobileList = mobileList + "," + rs.getString("MobileNumber");
                            }

                        }
                        rs.refreshRows();
                        targetParam = AppHelper.trimTrailing(mobileList, ',');
                    } else if (AppHelper.equalsIgnoreCaseSafe(targetParam, "ALLSTAFF") || AppHelper.equalsIgnoreCaseSafe(targetParam, "SELECTEDSTAFF")) {

                        AppHelper.checkModuleAccess(request, settings, db, "219", true);

                        String selectedIds = AppHelper.getParamValue(request, "IDS");
                        if (AppHelper.equalsIgnoreCaseSafe(targetParam, "SELECTEDSTAFF") && AppHelper.isBlank(selectedIds)) {
                            throw new ConnectionException("No records was specified");
                        }
                        // Only staff with Status 1 are included, and IDS here are staff ids.
                        String sql = "select distinct `MobileNumber` from `staff` where `Status`=1 ";
                        if (AppHelper.isNotBlank(selectedIds)) {
                            sql = sql + " and `ID` in (" + toIdList(selectedIds) + ")";
                        }
                        ResultSetWrapper rs = db.query(sql);
                        String mobileList = "";
                        while (rs.next()) {
                            if (AppHelper.isBlank(rs.getString("MobileNumber"))) {
                                continue;
                            }
                            if (mobileList.isEmpty()) {
                                mobileList = rs.getString("MobileNumber");
                            } else {
                                mobileList = mobileList + "," + rs.getString("MobileNumber");
                            }

                        }
                        rs.refreshRows();
                        targetParam = AppHelper.trimTrailing(mobileList, ',');
                    } else {
                        // Typed input: newlines become commas, and two passes of replacing ",,"
                        // with "," collapse runs of up to four commas before trimChar is given
                        // ','. Example: "111\n\n222," becomes "111,,222," and then "111,222,".
                        targetParam = AppHelper.trimChar(targetParam.replace('\n', ',').replace(",,", ",").replace(",,", ","), ',');
                    }

                    // These checks run after recipients are resolved, so a blank body is reported
                    // only after any group query has run.
                    if (AppHelper.isBlank(targetParam)) {
                        throw new ConnectionException("Mobile Numbers not provided");
                    }
                    if (AppHelper.isBlank(messageBody)) {
                        throw new ConnectionException("Message Body not provided");
                    }
                    // Scheduling happens only when the scheduled parameter is non-zero and
                    // SMSScheduleEnabled is on; otherwise the message is sent at once, even if a
                    // schedule option was chosen.
                    int scheduleOption = AppHelper.getIntParamValue(request, "scheduled");
                    if (scheduleOption != 0 && settings.getSettingInt("SMSScheduleEnabled") != 0) {
                        // The schedule row stores the resolved number list as it was at
                        // submission, not the group keyword.
                        String recipients = targetParam;
                        String description = "";
                        // Fields left as "NULL" go into the SQL unquoted, so the mode not chosen
                        // leaves its columns null: option 1 fills only ScheduleDateTime, and any
                        // other non-zero option fills only the five frequency columns.
                        String schedule = "NULL";
                        String minutes = "NULL";
                        String hours = "NULL";
                        String daysOfMonth = "NULL";
                        String weekdays = "NULL";
                        String months = "NULL";
                        if (scheduleOption == 1) {
                            description = AppHelper.getParamValue(request, "ST_Description");
                            // A blank date/time ends the request with an error before any insert.
                            String datePart = AppHelper.getDateTimeParam(request, settings, "ScheduleDateTime");
                            if (AppHelper.isBlank(datePart)) {
                                throw new ConnectionException("Schedule Date/Time not specified");
                            }
                            schedule = " TimeStamp('" + datePart + "') ";
                        } else {
                            description = AppHelper.getParamValue(request, "SF_Description");
                            // Each frequency field joins its multi-select values with commas. A
                            // blank choice is stored as '*'; a lone "*", or a list without "*", is
                            // kept; a list that also contains "*" loses the "*," prefix. Example:
                            // Hour[] values "*" and "0,12" join to "*,0,12" and are stored as
                            // '0,12'.
                            String minuteParam = AppHelper.escapeSqlValue(AppHelper.joinArray(",", AppHelper.getParamValues(request, "Minute[]")));
                            if (AppHelper.isBlank(minuteParam)) {
                                minutes = "'*'";
                            } else if (minuteParam.equals("*") || !minuteParam.contains("*")) {
                                minutes = "'" + minuteParam + "'";
                            } else {
                                minutes = "'" + minuteParam.replace("*,", "") + "'";
                            }
                            String hourParam = AppHelper.escapeSqlValue(AppHelper.joinArray(",", AppHelper.getParamValues(request, "Hour[]")));
                            if (AppHelper.isBlank(hourParam)) {
                                hours = "'*'";
                            } else if (hourParam.equals("*") || !hourParam.contains("*")) {
                                hours = "'" + hourParam + "'";
                            } else {
                                hours = "'" + hourParam.replace("*,", "") + "'";
                            }
                            // Days, weekdays and months follow the same rule. Their "*" options
                            // come first in the form, so a mixed choice joins as "*,…" and the
                            // prefix is stripped; the minute select has no "*" option, so a blank
                            // choice is the only way to get '*' there.
                            String dayParam = AppHelper.escapeSqlValue(AppHelper.joinArray(",", AppHelper.getParamValues(request, "Day[]")));
                            if (AppHelper.isBlank(dayParam)) {
                                daysOfMonth = "'*'";
                            } else if (dayParam.equals("*") || !dayParam.contains("*")) {
                                daysOfMonth = "'" + dayParam + "'";
                            } else {
                                daysOfMonth = "'" + dayParam.replace("*,", "") + "'";
                            }
                            String weekdayParam = AppHelper.escapeSqlValue(AppHelper.joinArray(",", AppHelper.getParamValues(request, "Weekday[]")));
                            if (AppHelper.isBlank(weekdayParam)) {
                                weekdays = "'*'";
                            } else if (weekdayParam.equals("*") || !weekdayParam.contains("*")) {
                                weekdays = "'" + weekdayParam + "'";
                            } else {
                                weekdays = "'" + weekdayParam.replace("*,", "") + "'";
                            }
                            String monthParam = AppHelper.escapeSqlValue(AppHelper.joinArray(",", AppHelper.getParamValues(request, "Month[]")));
                            if (AppHelper.isBlank(monthParam)) {
                                months = "'*'";
                            } else if (monthParam.equals("*") || !monthParam.contains("*")) {
                                months = "'" + monthParam + "'";
                            } else {
                                months = "'" + monthParam.replace("*,", "") + "'";
                            }
                        }
                        String sql = "insert into `smsschedules` set "
                                + " `ID`=null "
                                + " ,`UserID`=" + settings.getUserId()
                                + "  ,`Description`='" + AppHelper.escapeSqlValue(description) + "'"
                                + "  ,`ScheduleDateTime`=" + schedule
                                + "  ,`Min`=" + minutes
                                + "  ,`Hou`=" + hours
                                + "  ,`Day`=" + daysOfMonth
                                + "  ,`WeD`=" + weekdays
                                + "  ,`Mon`=" + months
                                + "  ,`To`='" + AppHelper.escapeSqlValue(recipients) + "'"
                                + "  ,`Message`='" + AppHelper.escapeSqlValue(messageBody) + "'";
                        // The submission is recorded and the header message set only after the
                        // insert; if the insert throws, both are skipped.
                        db.executeUpdate(sql);
                        AppHelper.recordFormSubmission(request, db, settings);
                        settings.setHeaderBuffer("SMS Scheduled");

                    } else {
                        // The comma list becomes one destination per entry, all sent in one call;
                        // a false result becomes the footer error below.
                        String[] destinations = targetParam.split(",");
                        boolean sent = AppHelper.sendSmsBatch(settings, destinations, senderId, messageBody, true, isDebug, content);
                        if (!sent) {
                            throw new ConnectionException("Error Sending SMS! Please ensure your Internet Connection or SMS Server is reachable and  SMS Login Credentials valid");
                        }
                        // In debug mode nothing is recorded or logged, so a test send leaves no
                        // submission record or activity entry.
                        if (!isDebug) {
                            AppHelper.recordFormSubmission(request, db, settings);
                            settings.setHeaderBuffer("SMS sent");
                            // The activity log uses originalTarget, so a group send is logged by
                            // its keyword rather than by every number.
                            AppHelper.logActivity(request, settings, db, AppHelper.translateWord(settings, "sent") + " "
                                    + AppHelper.translateWord(settings, "SMS") + " "
                                    + AppHelper.translateWord(settings, "to") + " " + originalTarget);
                        }
                    }
                } catch (SQLException sqlEx) {
                    // SQL errors are logged with the last query and set no footer message; every
                    // other exception, including the ConnectionException checks above, puts its
                    // message in the footer.
                    AppHelper.logSqlError(db.getLastQuery(), sqlEx, settings, this.getServletInfo());
                } catch (Exception e) {
                    settings.setFooterBuffer(e.getMessage());
                }
                // Runs after both success and failure, so a reply is always added to content.
                AppHelper.appendReply(content, settings, null);
                break;
            default:
                // The form is built only when SMSEnabled is non-zero and SMSAPIURL is set;
                // otherwise a footer message is set and content stays empty.
                if (settings.getSettingInt("SMSEnabled") == 0) {
                    settings.setFooterBuffer("SMS sending not enabled");
                    break;
                } else if (settings.getSettingString("SMSAPIURL").isEmpty()) {
                    settings.setFooterBuffer("SMS API not PROVIDED");
                    break;
                } else {
                    scriptName = AppHelper.getScriptName(request);
                    // The connectivity warning is added only when AppHelper.isWeb is false.
                    AppHelper.appendString(content, (AppHelper.isWeb ? "" : "<p  class=\"redcolor center\">" + AppHelper.translate(settings, "Ensure your Server is connected to the internet  before sending sms ") + "</p>"));
                    // The form posts back with rpMode 4 and registers resetform to run after the
                    // form is reset.
                    AppHelper.writeFormStart(content, settings, scriptName, new String[]{"rpMode", "4", "action", "User_SMS.jsp", "onpostformreset", "pU.ps." + scriptName + ".resetform"});

                    AppHelper.writeLabeledRow(content, settings, AppHelper.translate(settings, "Sender"), "<span >" + settings.getSettingString("SMSSender") + "</span>");

                    // To and IDS are prefilled from the request, so another page can open this
                    // form with a group keyword and selected ids.
                    AppHelper.appendTextArea(content, settings, "To", (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "To")) ? AppHelper.getRequestText(request, "To") : ""), AppHelper.translate(settings, "To(separated by comma or each on its own line)"), null, true, new String[]{"rows", "2"});

                    AppHelper.appendString(content, " \n<input  name=\"IDS\" type=\"hidden\" value=\"" + ((AppHelper.isNotBlank(AppHelper.getRequestValue(request, "IDS")) ? AppHelper.getRequestText(request, "IDS") : "")) + "\" /> ");

                    // Element ids are prefixed with scriptName so the script below can find them;
                    // checkrem runs on each key press and again on blur.
                    AppHelper.writeLabeledRow(content, settings, AppHelper.translate(settings, "Message"), "<textarea required class=\"form-control\" onblur=\"pU.ps." + scriptName + ".checkrem(true)\" onkeypress=\"pU.ps." + scriptName + ".checkrem(false)\"  id=\"" + scriptName + "Message\" name=\"body\"  rows=\"4\" ></textarea>"
                            + ("<br/><span class=\"rem\">(Characters used : <span id=\"" + scriptName + "remch\" class=\"name\">0</span>,  Messages : <span id=\"" + scriptName + "remmsg\" class=\"name\">0</span>)</span>"));
                    // The scheduling controls are hidden when SMSScheduleEnabled is 0, which
                    // matches the send branch ignoring the scheduled parameter in that case.
                    AppHelper.appendString(content, "<div style=\"" + (settings.getSettingInt("SMSScheduleEnabled") == 0 ? "display:none" : "") + "\">");
                    // Choice 1 shows the date/time block, choice 2 the frequency block, and any
                    // other choice hides both; the values are the scheduleOption read in the send
                    // branch.
                    AppHelper.writeLabeledRow(content, settings, AppHelper.translate(settings, "Schedule Option"), "<select  class=\"form-control\" name=\"scheduled\"  onchange=\"if(this.value==1){$('#" + scriptName + "schedulediv').show();$('#" + scriptName + "scheduledivfre').hide();}"
                            + "else if(this.value==2){$('#" + scriptName + "schedulediv').hide();$('#" + scriptName + "scheduledivfre').show();}"
                            + "else{$('#" + scriptName + "schedulediv').hide();$('#" + scriptName + "scheduledivfre').hide();}" + "\">"
                            + "<option value='0'>" + AppHelper.translate(settings, "Send Immediately") + "</option>"
                            + "<option value='1'>" + AppHelper.translate(settings, "Send at a scheduled time") + "</option>"
                            + "<option value='2'>" + AppHelper.translate(settings, "Send at a scheduled frequency") + "</option>"
                            + "</select>");
                    AppHelper.appendString(content, "</div><div id=\"" + scriptName + "schedulediv\" style=\" display:none;\">");
                    AppHelper.appendTextRow(content, settings, "ST_Description", AppHelper.translate(settings, "Schedule Task Description"));
                    AppHelper.addDateTimeField(content, settings, "ScheduleDateTime", "", "Date/Time", false);

                    AppHelper.appendString(content, "</div><div id=\"" + scriptName + "scheduledivfre\" style=\"display:none;\">");
                    AppHelper.appendTextRow(content, settings, "SF_Description", AppHelper.translate(settings, "Schedule Task Description"));

                    // Minute options carry preset comma lists such as "0,15,30,45", so selecting
                    // several joins them into one longer list on submit.
                    AppHelper.writeLabeledRow(content, settings, AppHelper.translate(settings, "Minute(s)"), "<select  class=\"select2\" name=\"Minute[]\" size=\"12\" multiple=\"multiple\" ><option value=\"0,15,30,45\" selected> Every Fifteen Minutes</option><option  value=\"0,20,40\"> Every Twenty Minutes</option><option  value=\"0\"> 0\n</option><option  value=\"5\"> 5\n</option><option  value=\"10\"> 10\n</option><option  value=\"15\"> 15\n</option><option  value=\"20\"> 20\n</option><option  value=\"25\"> 25\n</option><option  value=\"30\"> 30\n</option><option  value=\"35\"> 35\n</option><option  value=\"40\"> 40\n</option><option  value=\"45\"> 45\n</option><option  value=\"50\"> 50\n</option><option  value=\"55\"> 55</option></select> \n");
                    AppHelper.writeLabeledRow(content, settings, AppHelper.translate(settings, "Hour(s)"), "    <select  class=\"select2\" name=\"Hour[]\" size=\"23\" multiple=\"multiple\" ><option  value=\"*\" > Every Hour      \n</option><option  value=\"0,2,4,6,8,10,12,14,16,18,20,22\"> Every Two Hours\n</option><option  value=\"0,4,8,12,16,20\"> Every Four Hours\n</option><option  value=\"0,6,12,18\" selected> Every Six Hours\n</option><option  value=\"0,12\"> Every Twelve Hours\n</option><option  value=\"0\"> 12 AM/Midnight\n</option><option  value=\"1\"> 1 AM\n</option><option  value=\"2\"> 2 AM\n</option><option  value=\"3\"> 3 AM\n</option><option  value=\"4\"> 4 AM\n</option><option  value=\"5\"> 5 AM\n</option><option  value=\"6\"> 6 AM\n</option><option  value=\"7\"> 7 AM\n</option><option  value=\"8\"> 8 AM\n</option><option  value=\"9\"> 9 AM\n</option><option  value=\"10\">10 AM\n</option><option  value=\"11\">11 AM\n</option><option  value=\"12\">12 PM/Noon\n</option><option  value=\"13\">1 PM\n</option><option  value=\"14\">2 PM\n</option><option  value=\"15\">3 PM\n</option><option  value=\"16\">4 PM\n</option><option  value=\"17\">5 PM\n</option><option  value=\"18\">6 PM\n</option><option  value=\"19\">7 PM\n</option><option  value=\"20\">8 PM\n</option><option  value=\"21\">9 PM\n</option><option  value=\"22\">10 PM\n</option><option  value=\"23\">11 PM\n</option></select>");
                    AppHelper.writeLabeledRow(content, settings, AppHelper.translate(settings, "Day(s)"), "<select  class=\"select2\" name=\"Day[]\" size=\"23\" multiple=\"multiple\" ><option  value=\"*\" selected>  Every Day</option><option  value=\"1\"> 1\n</option><option  value=\"2\"> 2\n</option><option  value=\"3\"> 3\n</option><option  value=\"4\"> 4\n</option><option  value=\"5\"> 5\n</option><option  value=\"6\"> 6\n</option><option  value=\"7\"> 7\n</option><option  value=\"8\"> 8\n</option><option  value=\"9\"> 9\n</option><option  value=\"10\"> 10\n</option><option  value=\"11\"> 11\n</option><option  value=\"12\"> 12\n</option><option  value=\"13\"> 13\n</option><option  value=\"14\"> 14\n</option><option  value=\"15\"> 15\n</option><option  value=\"16\"> 16\n</option><option  value=\"17\"> 17\n</option><option  value=\"18\"> 18\n</option><option  value=\"19\"> 19\n</option><option  value=\"20\"> 20\n</option><option  value=\"21\"> 21\n</option><option  value=\"22\"> 22\n</option><option  value=\"23\"> 23\n</option><option  value=\"24\"> 24\n</option><option  value=\"25\"> 25\n</option><option  value=\"26\"> 26\n</option><option  value=\"27\"> 27\n</option><option  value=\"28\"> 28\n</option><option  value=\"29\"> 29\n</option><option  value=\"30\"> 30\n</option><option  value=\"31\"> 31\n</option></select>");
                    AppHelper.writeLabeledRow(content, settings, AppHelper.translate(settings, "Weekday(s)"), "<select class=\"select2\" name=\"Weekday[]\" size=\"8\" multiple=\"multiple\" ><option   value=\"*\" selected> Every Week Day\n</option><option  value=\"Sun\"> Sunday\n</option><option  value=\"Mon\"> Monday\n</option><option  value=\"Tue\"> Tuesday\n</option><option  value=\"Wed\"> Wednesday\n</option><option  value=\"Thu\"> Thursday\n</option><option  value=\"Fri\"> Friday\n</option><option  value=\"Sat\"> Saturday\n</option></select>");
                    AppHelper.writeLabeledRow(content, settings, AppHelper.translate(settings, "Months(s)"), "<select  class=\"select2\" name=\"Month[]\" size=\"13\" multiple=\"multiple\" ><option  value=\"*\" selected > Every Month\n</option><option  value=\"Jan\"> January\n</option><option  value=\"Feb\"> February\n</option><option  value=\"Mar\"> March\n</option><option  value=\"Apr\"> April\n</option><option  value=\"May\"> May\n</option><option  value=\"Jun\"> June\n</option><option  value=\"Jul\"> July\n</option><option  value=\"Aug\"> August\n</option><option  value=\"Sep\"> September\n</option><option  value=\"Oct\"> October\n</option><option  value=\"Nov\"> November\n</option><option  value=\"Dec\"> December\n</option></select>");
                    AppHelper.appendString(content, "</div>");

                    AppHelper.dataEntryFormSubmitControls(content, settings, scriptName, AppHelper.translate(settings, "Cancel/Reset"), AppHelper.translate(settings, "Send"));
                    // checkrem counts characters and adds one on keypress, because the key is not
                    // yet in the field; chr is set to 160 before use. Up to 160 characters is one
                    // message; beyond that, the count is divided by 150 and rounded up. Example:
                    // 161 characters give ceil(161/150) = 2 messages, and 301 give 3.
                    AppHelper.appendString(content, "<script>          if(!pU.ps." + scriptName + ") pU.ps." + scriptName + "={};"
                            + " pU.ps." + scriptName + ".checkrem=function(alt)"
                            + "{"
                            + "var chr=159;//number of charcter allowed in message\n"
                            + "var $CPlain=150;"
                            + "var $Plain=160;"
                            + "chr=$Plain;"
                            + "\tvar data=new String($$$('" + scriptName + "Message'));"
                            + "data=data.length;"
                            + "if(alt==false) data=data+1;"
                            + "var msg=1;"
                            + "if(data>chr)"
                            + "    {"
                            + "  chr=$CPlain;"
                            + "msg=Math.ceil(data/chr);"
                            + "    }"
                            + "$$('" + scriptName + "remch').innerHTML= new String(data);"
                            + "$$('" + scriptName + "remmsg').innerHTML= new String(msg);"
                            + "};\n"
                            + " pU.ps." + scriptName + ".resetform=function()\n"
                            + "{\n"
                            + " $$('" + scriptName + "Message').value='';"
                            + "$('#" + scriptName + "scheduledivfre').hide();"
                            + "$('#" + scriptName + "schedulediv').hide();"
                            + "};\n"
                            + "\t</script>");
                }

                break;
        }
        // Setting rpMode after the switch makes writeOutput use mode 5 for every debug request,
        // whatever rpMode was sent.
        if (isDebug) {
            rpMode = 5;
        }

        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Send SMS"), content, rpMode);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "User_SMS";
    }

    // Rebuilds a comma list of ids from parsed longs, trimming spaces and skipping empty items;
    // any non-numeric item throws NumberFormatException. Example: " 12, 007,,3" gives "12,7,3".
    private static String toIdList(String ids) {
        StringBuilder list = new StringBuilder();
        for (String id : ids.split(",")) {
            String value = id.trim();
            if (value.isEmpty()) {
                continue;
            }
            if (list.length() > 0) {
                list.append(',');
            }
            list.append(Long.parseLong(value));
        }
        return list.toString();
    }

}
