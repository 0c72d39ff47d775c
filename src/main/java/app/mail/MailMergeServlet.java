/*
 * Runs a multi-step mail merge over a chosen data source. The user first picks a source: a custom
 * query path, or a CSV upload copied into a randomly named temp table. The code then previews that
 * source, renders a compose form with {field} placeholders, and finally either stores a schedule
 * row or turns each data row into a personalised message queued for background sending. The
 * session settings "tempmergetable" and "tempmergetabledesc" carry the chosen source between
 * requests. renderPage dispatches on the "action" parameter, and isTempTable tells a CSV temp
 * table (option 1) apart from a query path (option 0). Each step appends to one StringBuilder,
 * which renderPage writes out once at the end.
 */
package app.mail;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.error.RowValues;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.MailSender;

import com.csvreader.CsvReader;

import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

/**
 * Both URL patterns reach this servlet. The multipart configuration is needed because the CSV file
 * ("file_csv") and attachments ("attach[]") arrive as multipart parts.
 */
@WebServlet(name = "User_Mail_Merged", urlPatterns = { "/User_Mail_Merged", "/User_Mail_Merged.jsp" })
@MultipartConfig(
        fileSizeThreshold=1024*1024*2, // 2MB
        maxFileSize=1024*1024*10,      // 10MB
        maxRequestSize=1024*1024*50)   // 50MB
public class MailMergeServlet extends BaseServlet {

    // The session and module checks run before anything else. Once they pass, the two mail guards
    // can end the request early through finishResponse. Otherwise the chosen step appends to html,
    // and the headers and body are written only at the bottom of this method.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
                              DbConnector db, SessionSettings session) throws IOException {
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "82", true);
        AppHelper.getScriptName(request);
        StringBuilder html = new StringBuilder();
        AppHelper.getRpMode(request, "rpMode");

        // Only the value 0 blocks the page here. Sending later in sendMergedMail requires the
        // value to be exactly 1.
        if (session.getMailEnabled() == 0){
            session.setFooterBuffer("Email sending not enabled");
            AppHelper.appendMessages(html, session);
            AppHelper.finishResponse(response,html);
            return;
        }

        // A mail provider value of 5 stops the page with a message before any data source work
        // starts.
        if (session.getMailProvider() == 5){
            session.setFooterBuffer("Specified Mail Provider is not allowed to be used for direct mails");
            AppHelper.appendMessages(html, session);
            AppHelper.finishResponse(response,html);
            return;
        }

        // The capture wrapper is passed to AppHelper.setScriptPath. After that call, the code
        // reads the request attributes "CoreSQL" and "Fields".
        CapturingResponse capture = new CapturingResponse(response);
        String actionText = "";
        int action = 0;
        // actionText stays empty when no action was posted. That empty value is what allows the
        // resume branch below to run.
        if (AppHelper.isPresent(AppHelper.getRequestValue(request, "action"))) {
            actionText = AppHelper.getStringParam(request, "action");
            action = AppHelper.getIntParam(request, "action");
        }
        int dataSourceOption = AppHelper.getIntParam(request, "DataSourceOption");
        String description = AppHelper.getStringParam(request, "Description");
        // a data source chosen earlier is still pending: show it again
        if (actionText.isEmpty() &&
                AppHelper.isNotBlank(session.getSettingString("tempmergetable")))
        {
            // This resume step only happens when no action was posted and a source is still
            // pending. It forces the preview step. The option is derived from the stored name: a
            // backtick-quoted temp_ name means CSV (1), anything else means query (0).
            action = 3;
            dataSourceOption = isTempTable(String.valueOf(session.getSettingString("tempmergetable"))) ? 1 : 0;
            if (AppHelper.isBlank(description))
                description = session.getSettingString("tempmergetabledesc")+"";
        }


        // Action 1 comes from the data source form and action 2 from the hidden field in the
        // compose form. Action 3 is set by the resume step. A posted "0" from the "Change
        // datasource" button is a non-empty actionText, so it skips the resume step and reaches
        // the default form without clearing the pending source.
        switch (action){
            case 1:
                this.prepareDataSource(dataSourceOption, description, request, html, capture, db, session);
                break;
            case 2:
                // Sending needs a pending source. Without one, the user is told to start again,
                // and nothing is queried.
                if (AppHelper.isNotBlank(session.getSettingString("tempmergetable")))
                {
                    this.sendMergedMail(session.getSettingString("tempmergetable").toString(), dataSourceOption, description,
                            request, html, capture, db, session);
                }else{
                    session.setFooterBuffer("No datasource specified. Please start afresh");
                    AppHelper.appendReply(html, session, null);
                    AppHelper.appendMessages(html, session);
                }
                break;
            case 3:
                this.showDataSource(session.getSettingString("tempmergetable").toString(), dataSourceOption, description,
                        request, html, capture, db, session);
                break;

            default:
                this.renderDataSourceForm(request, html, db, session);
                break;
        }

        AppHelper.setHtmlContentType(response);
        AppHelper.setNoCacheHeaders(response);
        AppHelper.printBuilder(response.getWriter(), html);
    }

    // The passed option is overwritten from the table name, so the posted DataSourceOption field
    // does not choose the branch. Each validation failure throws ConnectionException. The catch at
    // the end puts the message in the footer and shows the source and compose form again, while
    // the pending source stays set.
    protected void sendMergedMail(String ST_TableName, int dataSourceOption, String description,
                                  HttpServletRequest request,
                                  StringBuilder html, CapturingResponse capture, DbConnector db,
                                  SessionSettings session) {
        dataSourceOption = isTempTable(ST_TableName) ? 1 : 0;
        try {
            // When the SendUsing radio is absent (personal accounts disabled), the value defaults
            // to 0.
            int sendUsing = (AppHelper.isPresent(AppHelper.getRequestValue(request, "SendUsing")) ?
                    AppHelper.getIntParam(request,"SendUsing") : 0);
            String ST_EmailField = AppHelper.getTrimmedParam(request,"To");
            String subject = AppHelper.getStringParam(request,"Subject");
            String body = AppHelper.getRawParam(request,"body");
            int scheduled = AppHelper.getIntParam(request,"scheduled");
            ArrayList<RowValues> maillist;
            // The To value is a column name, not an address. Each row's address is read from that
            // column.
            if (AppHelper.isBlank(ST_EmailField))
                throw new ConnectionException("Field for Email Address not selected");
            if (AppHelper.isBlank(subject))
                throw new ConnectionException("Subject or To not provided");
            // A blank body is not rejected. It becomes a div holding the translated "EMPTY" text.
            if (AppHelper.isBlank(body))
                body = "<div>" + AppHelper.translate(session,"EMPTY") + "</div>";
            if (AppHelper.getIntParam(request,"CSSfiles") == 1)
            {
            }
            StringBuilder invalidgrps = new StringBuilder();
            maillist = new ArrayList<RowValues>();
            // Option 0 means a custom query path. Option 1, the else branch, reads the CSV temp
            // table.
            if (dataSourceOption == 0) {
                // Scheduling needs both a non-zero "scheduled" value and the SMSScheduleEnabled
                // setting. If the setting is 0, a scheduled request falls through to immediate
                // sending.
                if (scheduled != 0 && session.getSettingInt("SMSScheduleEnabled") != 0){
                    // scheduled sending enabled: store the job instead of sending now
                    String ST_ScheduleDateTime = "";
                    String SM_Minutes = "";
                    String SH_Hours = "";
                    String SD_Days = "";
                    String SW_WeekDays = "";
                    String SM_Months = "";
                    String taskDescription = "";

                    // These are unquoted SQL text, so any field left as "NULL" is stored as SQL
                    // NULL in the insert below.
                    ST_ScheduleDateTime  = "NULL";
                    SM_Minutes  = "NULL";
                    SH_Hours  = "NULL";
                    SD_Days  = "NULL";
                    SW_WeekDays  = "NULL";
                    SM_Months  = "NULL";
                    taskDescription  = "";


                    // Value 1 is a one-time send: only the timestamp is filled and the five
                    // frequency fields stay NULL. Any other non-zero value (2 from the form)
                    // builds the frequency fields instead, and ScheduleDateTime stays NULL.
                    if (scheduled == 1)
                    {
                        taskDescription = AppHelper.getStringParam(request,"ST_Description");
                        ST_ScheduleDateTime  = AppHelper.getLocalizedParam(request, session, "ScheduleDateTime");
                        if (AppHelper.isBlank(ST_ScheduleDateTime))
                            throw new ConnectionException("Schedule Date/Time not specified");
                        // The escaped local date/time is wrapped as a SQL TimeStamp('...') call
                        // expression, not stored as a plain string.
                        ST_ScheduleDateTime =  " TimeStamp('"+AppHelper.escapeSqlString(ST_ScheduleDateTime)+"') ";
                    }
                    else
                    {
                        taskDescription = AppHelper.getStringParam(request,"SF_Description");
                        // The selected values are joined with commas, escaped and single-quoted.
                        // For example, selecting "0,15,30,45" and "5" gives '0,15,30,45,5'. If
                        // nothing is selected the value becomes '*'. A lone "*" is kept. When "*"
                        // is mixed with other values, only the "*," prefix text is removed: "*,3"
                        // becomes '3', but "3,*" is stored unchanged.
                        SM_Minutes= AppHelper.escapeSqlString(AppHelper.joinArray(",", AppHelper.getParamValues(request, "Minute[]")));
                        if (AppHelper.isBlank(SM_Minutes))
                            SM_Minutes = "'*'";
                        else if (!SM_Minutes.equals("*") && SM_Minutes.contains("*"))
                            SM_Minutes = "'" + SM_Minutes.replace("*,", "") + "'";
                        else
                            SM_Minutes = "'" + SM_Minutes + "'";

                        // Hours follow the same rule. Since "Every Hour" (*) is preselected,
                        // picking "3" as well usually sends "*,3", which is stored as '3'.
                        SH_Hours= AppHelper.escapeSqlString(AppHelper.joinArray(",", AppHelper.getParamValues(request, "Hour[]")));
                        if (AppHelper.isBlank(SH_Hours))
                            SH_Hours = "'*'";
                        else if (!SH_Hours.equals("*") && SH_Hours.contains("*"))
                            SH_Hours = "'" + SH_Hours.replace("*,", "") + "'";
                        else
                            SH_Hours = "'" + SH_Hours + "'";


                        // Days of the month follow the same star and blank rule as minutes.
                        SD_Days = AppHelper.escapeSqlString(AppHelper.joinArray(",", AppHelper.getParamValues(request, "Day[]")));
                        if (AppHelper.isBlank(SD_Days))
                            SD_Days = "'*'";
                        else if (!SD_Days.equals("*") && SD_Days.contains("*"))
                            SD_Days = "'" + SD_Days.replace("*,", "") + "'";
                        else
                            SD_Days = "'" + SD_Days + "'";

                        // Weekdays arrive as three-letter names such as "Mon", and they follow the
                        // same star and blank rule.
                        SW_WeekDays = AppHelper.escapeSqlString(AppHelper.joinArray(",", AppHelper.getParamValues(request, "Weekday[]")));
                        if (AppHelper.isBlank(SW_WeekDays))
                            SW_WeekDays = "'*'";
                        else if (!SW_WeekDays.equals("*") && SW_WeekDays.contains("*"))
                            SW_WeekDays = "'" + SW_WeekDays.replace("*,", "") + "'";
                        else
                            SW_WeekDays = "'" + SW_WeekDays + "'";

                        // Months arrive as three-letter names such as "Jan", and they follow the
                        // same star and blank rule.
                        SM_Months = AppHelper.escapeSqlString(AppHelper.joinArray(",", AppHelper.getParamValues(request, "Month[]")));
                        if (AppHelper.isBlank(SM_Months))
                            SM_Months = "'*'";
                        else if (!SM_Months.equals("*") && SM_Months.contains("*"))
                            SM_Months = "'" + SM_Months.replace("*,", "") + "'";
                        else
                            SM_Months = "'" + SM_Months + "'";

                    }

                    // The pending name for option 0 is the ModulePath value from the source form.
                    // Resolving it fills the "CoreSQL" attribute with the query behind that
                    // source.
                    AppHelper.setScriptPath(request, capture, db,"/" + ST_TableName);
                    String ST_query = (String) request.getAttribute("CoreSQL");
                    // The right side is evaluated before the assignment, so CustomQuery receives
                    // the base64 of the CoreSQL text just read. Only afterwards does ST_query hold
                    // the insert statement. The Description is stored as "task description (source
                    // description)".
                    ST_query = "insert into `mailschedules` set  `ID`=null  ,`UserID`=" + session.getUserId()

                            + "  ,`Description`='" + AppHelper.escapeSqlString(taskDescription + " (" + description + ")")

                            + "'" + "  ,`ScheduleDateTime`=" + ST_ScheduleDateTime

                            + "  ,`Min`=" + SM_Minutes + "  ,`Hou`=" + SH_Hours
                    + "  ,`Day`=" + SD_Days + "  ,`WeD`=" + SW_WeekDays + "  ,`Mon`=" + SM_Months

                    + "  ,`SendUsing`='" + sendUsing + "'"


                            + "  ,`Subject`='" + AppHelper.escapeSqlString(subject) + "'"
                            + "  ,`Message`='" + AppHelper.escapeSqlString(body) + "'"

                            + "  ,`ToField`='" + AppHelper.escapeSqlString(ST_EmailField) + "'"
                    + "  ,`CustomQuery`='" + AppHelper.base64EncodeUtf8(ST_query) + "'";

                    // The full insert statement is printed to standard output before it runs. A
                    // database error thrown here reaches the catch block and is shown to the user.
                    System.out.println(ST_query);
                    db.executeUpdate(ST_query);
                }
                else {
                    // For immediate sending, the same path resolution also provides "Fields",
                    // whose entries have the field name in first and the label in second.
                    AppHelper.setScriptPath(request, capture, db,"/" + ST_TableName);
                    String ST_query = (String) request.getAttribute("CoreSQL");
                    List<RowValues> Fields = (List<RowValues>) request.getAttribute("Fields");
                    int fieldCount = Fields.size();
                    ResultSetWrapper rows = db.query(ST_query);
                    while (rows.next()) {
                        String email = rows.getString(ST_EmailField);
                        if (MailSender.isValidEmail(email)) {
                            String message = body;
                            // replace every {field} placeholder with this row's value
                            for (int o = 1; o <= fieldCount; o++) {
                                String fieldName = Fields.get(o - 1).first;
                                String columnValue = rows.getString(o);
                                message = message.replace("{" + fieldName + "}", AppHelper.nullToEmpty(columnValue));
                            }
                            // Each entry pairs the recipient address with its fully substituted
                            // message body.
                            maillist.add(new RowValues(email, message));
                        } else
                            invalidgrps.append("<h3>" + AppHelper.escapeHtml(email) + "is an invalid email address</h3>");
                    }
                    rows.resetCursor();
                }
            } else {
                // SELECT * also returns the generated __ID column, so a {__ID} placeholder is
                // replaced as well. Every data column was inserted as a quoted string, so the
                // values here are not null.
                ResultSetWrapper rows = db.query(" select * " +
                        " from " + ST_TableName);
                ResultSetMetaData rsmd = rows.getMetaData();
                int columnCount = rsmd.getColumnCount();
                while (rows.next()) {
                    String email = rows.getString(ST_EmailField);
                    if (MailSender.isValidEmail(email)) {
                        String SM_Message = body;
                        for (int o = 1; o <= columnCount; o++) {
                            String columnName = rsmd.getColumnName(o);
                            String columnValue = rows.getString(o);
                            SM_Message = SM_Message.replace("{" + columnName + "}", columnValue);
                        }
                        maillist.add(new RowValues(email, SM_Message));
                    } else
                        invalidgrps.append("<h3>" + AppHelper.escapeHtml(email) + "is an invalid email address</h3>");
                }
                rows.resetCursor();
                // The temp table is dropped once its rows are in memory and before any mail is
                // sent. A second send therefore needs a new upload.
                db.tryExecuteUpdate(" drop table " + ST_TableName);
            }
            // The pending source is cleared only when nothing above threw. After an error it stays
            // set, so the compose form can be shown again.
            session.putStringSetting("tempmergetable", "");
            session.putStringSetting("tempmergetabledesc", "");

            // Mail goes out only when at least one valid row exists and the mail setting is
            // exactly 1. The attachments collected from "attach[]" are handed, with the message
            // list, to a ScheduledJob run later, and this request returns without waiting for it.
            if (maillist.size() > 0 && session.getMailEnabled() == 1) {
                ArrayList messgParts = AppHelper.collectParts(request, session, "attach[]");
                AppHelper.runLater(new ScheduledJob(this, maillist, db, session, sendUsing, subject, messgParts));
                session.setHeaderBuffer("Total of: " + maillist.size() + "merged mail  is been processed/sent on the background ");
            } else if (scheduled > 0)
                session.setHeaderBuffer("Merged mail scheduled");
            else
                session.setFooterBuffer("No merged mail was sent");
            AppHelper.appendReply(html, session, null);
            this.renderConnectionNotice(request, html, db, session);
            AppHelper.appendMessages(html, session);
            AppHelper.appendBuilder(html, invalidgrps);
        } catch (Exception e) {
            session.setFooterBuffer(e.getMessage());
            this.showDataSource(ST_TableName, dataSourceOption, description, request, html, capture, db, session);
        }

    }

    // The form posts action 1 as multipart data. The two radio buttons toggle the two divs that
    // share the datasourcedivs class, and only the custom-query div is visible at first. The
    // hidden Description sits just before the select, and the select's onchange copies the chosen
    // option's text into it.
    protected void renderDataSourceForm(HttpServletRequest request,
                                     StringBuilder html, DbConnector db, SessionSettings session) {
        this.renderConnectionNotice(request, html, db, session);
        AppHelper.appendMessages(html, session);
        String scriptName = AppHelper.getScriptName(request);
        AppHelper.appendString(html, "<form  action=\"" + "User_Mail_Merged.jsp" + "\" "+
                "  enctype=\"multipart/form-data\" " +
                " method=\"post\" "
                + " " + "  rpMode=\"4\"" + "  "
                + "id=\"" + scriptName + "regeditform\" "
                + "targetcontainer=\"1\" >"
                + "     <input type=\"hidden\" name=\"action\" value=\"1\" />"

                + "<p>Datasource Option: "
                + "<input rbig=\"1\" type=\"radio\" name=\"DataSourceOption\" value=\"0\" checked " +
                "onchange=\"$('."+scriptName + "datasourcedivs').toggle()\">" +
                "Custom Queries &nbsp;&nbsp;&nbsp;&nbsp;"
                + "<input rbig=\"1\" type=\"radio\" name=\"DataSourceOption\" value=\"1\" " +
                "onchange=\"$('."+scriptName + "datasourcedivs').toggle()\">" +
                "CSV File Upload "
                + "</p>"

                + "<div  class=\""+scriptName + "datasourcedivs" + " cquery \" >"

                + "<p>Select Custom Query to use:\n" +
                "<input  type=\"hidden\" name=\"Description\" value=\"Uploaded Data\" />" +
                "<select name=\"ModulePath\" onchange=\"$(this).prev" +
                "().val(this.options[this.selectedIndex].text)\" >" +
                "<option value=\"\" ></option>");
        // Two sources are combined: the user's own customquery rows, marked Mode 0 with their
        // stored DS, and customquery_m rows, marked Mode 1 with DS '-1' and a fixed ModulePath.
        // Both are filtered by the current user id.
        ResultSetWrapper rows = db.query("SELECT 0 as `Mode`,`DS`" +
                "      ,`ID`,`Type`,`ModulePath`,`Description` FROM `customquery` WHERE   `UID`=" +
                session.getUserId() +
                "  " +
                "union SELECT 1 as `Mode`,'-1' as `DS`,`ID`,`Type`,'DataQueryBaseM' as `ModulePath`,`Description` " +
                "FROM `customquery_m` WHERE   `UID`=" +
                session.getUserId() + "");
        // Each option value becomes the path that setScriptPath resolves later. For example, a
        // Mode 1 row with ID 7 has DS -1, so the "?" separator is used:
        // "DataQueryBaseM?action=6&qid1=7". A row with DS 0 gets "&" joined directly to its
        // ModulePath.
        while (rows.next())
            AppHelper.appendString(html,"<option value=\"" + rows.getString("ModulePath") +
                    (rows.getInt("DS")==0?"&":"?") + "action=6" +
                    "&qid" + rows.getString("Mode") + "=" + rows.getString("ID") +
                    "\" >" + rows.getString("Description") + "" +
                    "</option>");
        rows.refreshRows();
        // The CSV div starts hidden. Only a ticked "rowheader" box (value 1) makes the first
        // record the column names.
        AppHelper.appendString(html,"</select>" +
                "    </p>       "
                + "<input type=\"reset\" class=\"btn btn-default\" value=\"Cancel\" />       " +
                "<input type=\"submit\"   class=\"btn btn-primary\" value=\"Proceed\" />"+
                "</div>"

                + "<div  class=\""+scriptName + "datasourcedivs" + " csvupload\" " +
                "style=\"display:none\" >"
                + "<p>Select the CSV file to use:\n" +
                "     <input type=\"file\" name=\"file_csv\" >"
                + "     </p>"
                + "     <p><input name=\"rowheader\" cbig=\"1\" type=\"checkbox\" value=\"1\" /> Check if " +
                " First Row is the Header( if checked the first row of your uploaded data will be used as Header )\n"
                + "     </p>"
                + "       <input type=\"reset\" class=\"btn btn-default\" value=\"Cancel\" />" +
                        "       <input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Upload Data\" />"
                        + "</div>"
                + "</form>");
    }

    // Option 0 only records the chosen path and description as the pending source, with no query
    // run at this step. Option 1 loads the uploaded CSV into a new temp table. Both options end in
    // showDataSource. Any failure clears attachments and returns the user to the source form with
    // the message.
    protected void prepareDataSource(int dataSourceOption, String description, HttpServletRequest request,
                                     StringBuilder html, CapturingResponse capture, DbConnector db,
                                     SessionSettings session) {
        String tableName = "";
        try {
            if (dataSourceOption == 0) {
                tableName = AppHelper.getParam(request, "ModulePath");
                session.putStringSetting("tempmergetable", tableName);
                session.putStringSetting("tempmergetabledesc", description);
            } else {
                // From its use below, index 0 holds the uploaded file's name and index 1 the
                // stored file path that CsvReader opens and that is deleted afterwards.
                String[] filesss = AppHelper.getPartFiles(request, session, "file_csv");
                if (filesss == null)
                    throw new ConnectionException("No CSV or Excel  File Uploaded");
                String fileName = filesss[0];
                // The name's last three characters must be exactly "csv". "list.csv" passes, while
                // "list.CSV" or "list.xlsx" is rejected.
                if (!AppHelper.substringFrom(fileName,
                        AppHelper.lengthOf(fileName)-3).equals("csv"))
                    throw new ConnectionException("The File is not a CSV file: " + fileName);
                CsvReader csv = new CsvReader(filesss[1], ',');

                // Only the value 1 enables header mode. getAbsIntParam turns a posted -1 into 1 as
                // well.
                int rowhe = 0;
                if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "rowheader")))
                    rowhe = AppHelper.getAbsIntParam(request, "rowheader");
                int q = 0;
                int r = 0;
                int lastpos = 0;
                int inserted = 0;
                String[] k = null;
                String[] headers = null;

                // The first record fixes the column count for the whole file. k keeps a copy of
                // its raw values, so that without a header this row is inserted as data.
                csv.readRecord();
                headers = csv.getValues();
                if (headers == null)
                    throw new ConnectionException("Could not process data");
                k = headers.clone();
                int columnCount=0;
                columnCount =  csv.getColumnCount();
                if (columnCount <= 0)
                    throw new ConnectionException("Could not process data");
                // column names come from the header row, or are numbered when there is none
                for (int o = 0; o < columnCount; o++) {
                    if (rowhe == 1)
                        headers[o] = AppHelper.replaceAllIn(" ", "_", headers[o]).replace("`", "``");
                    else
                        headers[o] = "Column_" + (o + 1);
                }
                // In header mode the first record is used up as names, so the first pass of the
                // insert loop below inserts nothing.
                if (rowhe == 1)
                    k = null;
                // Any earlier pending CSV table is dropped before a new one is made. A pending
                // query path is not a table, so it is only cleared.
                if (AppHelper.isNotBlank(session.getSettingString("tempmergetable")))
                {
                    if (isTempTable(String.valueOf(session.getSettingString("tempmergetable"))))
                        db.tryExecuteUpdate(" drop table " + session.getSettingString("tempmergetable"));
                    session.putStringSetting("tempmergetable","");
                    session.putStringSetting("tempmergetabledesc","");
                }
                // The random token gives each upload its own table. The backticks are part of the
                // stored name, and isTempTable relies on them.
                tableName = "temp_" + AppHelper.randomToken() + "";
                tableName = "`" + tableName + "`";
                // Every column is nullable TEXT behind an auto-increment __ID primary key. A CSV
                // column named __ID therefore clashes, and the create fails with the message
                // below.
                String createSql = "create table " + tableName + ""
                        + "("
                            + "`__ID` BIGINT NOT NULL AUTO_INCREMENT ,";

                for (int x = 0; x < columnCount; x++) {
                    createSql = createSql + " `" + (headers[x]) + "` TEXT NULL ,";
                }
                createSql = createSql + "PRIMARY KEY ( `__ID` )) ENGINE=INNODB";
                // The new table becomes the pending source as soon as it exists. If later inserts
                // fail, resuming still shows whatever rows were saved.
                if (db.tryExecuteUpdate(createSql) > -1) {
                    session.putStringSetting("tempmergetable",tableName);
                } else {
                    throw new ConnectionException("Could not create temp table ensure that the file does " +
                            "not have any coloumn like __ID " + "");
                }

                // The column names are joined for the insert. For example, headers a and b give
                // "`a`, `b`".
                String columnList = "";
                for (int o = 0; o < columnCount; o++) {
                    String column = headers[o];
                    if (o == 0)
                        columnList += "`" + column +"`";
                    else if (o > 0)
                        columnList += ", `" + column+"`";
                }
                Object datarow[] = null ;
                datarow = headers;
                // insert each remaining CSV record into the temp table
                do {
                    if (k != null) {
                        String rowValues = "";
                        for (int o = r; o < columnCount; o++) {
                            if (o == r)
                                rowValues += "'" + AppHelper.escapeSqlString(o < k.length ? k[o] : "") + "'";
                            else
                                rowValues += ", '" + AppHelper.escapeSqlString(o < k.length ? k[o] : "") + "'";
                        }
                        int affectedRows = db.tryExecuteUpdate("INSERT ignore INTO " + tableName +
                                "(" + columnList + ") "
                                + "VALUES (" + rowValues + ")");
                        if (affectedRows > 0)
                            inserted++;
                    }
                    q++;
                    k = null;
                    if (csv.readRecord()) {
                        k = csv.getValues();
                    }
                } while (k != null);
                // The reader is closed before the stored upload file is deleted. The data now
                // lives only in the temp table.
                csv.close();
                new File(filesss[1]).delete();
                this.renderConnectionNotice(request, html, db, session);
                AppHelper.appendMessages(html, session);

                session.setHeaderBuffer("Total records of : " + (inserted ) +
                        " from the uploaded data has been " +
                        " saved into a temp location ");

                // Uploaded parts are cleared on success here and in the catch below on failure.
                AppHelper.clearAttachments(session);
            }
            // For option 0, tableName is the ModulePath just stored. For option 1, it is the
            // backtick-quoted temp table name.
            this.showDataSource(tableName, dataSourceOption, description, request, html, capture, db, session);
        } catch (Exception e) {
            AppHelper.clearAttachments(session);
            session.setFooterBuffer(e.getMessage());
            this.renderDataSourceForm(request, html, db, session);
        }
    }

    // @SneakyThrows lets checked SQL exceptions from the metadata calls propagate without being
    // declared. Either branch ends with the field names and labels needed by the compose form.
    @SneakyThrows
    protected void showDataSource(String tableName, int dataSourceOption, String description, HttpServletRequest request,
                                  StringBuilder html, CapturingResponse capture, DbConnector db,
                                  SessionSettings session) {
        this.renderConnectionNotice(request, html, db, session);
        AppHelper.appendMessages(html, session);

        // The "Change datasource" form posts action 0 to the current page's file name, which
        // brings back the source form.
        AppHelper.appendString(html, "<h3> Data Source: " +AppHelper.escapeHtml(description)+ "    <form  "
                + "  action=\"" + AppHelper.fileNameOf(AppHelper.getRequestUri(request)) +"\" " +
                " method=\"post\" "
                + " targetcontainer=\"1\" >"+"<input type=\"hidden\" name=\"action\" value=\"0\" />" +
                "<input type=\"submit\"   class=\"btn btn-primary " +
                "\" value=\"Change datasource\" />" +
                "    </form></h3>");

        int count = 0;
        List<RowValues> Fields=null;
        String[] fieldNames = null;
        String[] newvalues = null;
        // For a query source, the names come from the first entries and the labels from the second
        // entries of "Fields". Only the CSV branch below queries rows for a preview.
        if (dataSourceOption == 0) {
            AppHelper.setScriptPath(request, capture, db,"/" + tableName);
            Fields = (List<RowValues>) request.getAttribute("Fields");
            count = Fields.size();
            fieldNames = new String[count];
            newvalues = new String[count];
            for (int o = 0; o < count; o++) {
                RowValues fl=Fields.get(o);
                fieldNames[o] = fl.first;
                newvalues[o] = fl.second;
            }
        } else {
            AppHelper.appendString(html, "<br/> Displaying the first five rows of your uploaded data:");
            // At most five rows are previewed. Column 1 is __ID, which is shown under the SN
            // heading rather than as a data column.
            ResultSetWrapper rows = db.query("select * from  " +
                    "" + tableName + " limit 5");
            ResultSetMetaData rsmd = rows.getMetaData();
            int columnCount = rsmd.getColumnCount();
            // column 1 is the generated __ID, so the data columns start at 2
            fieldNames = new String[columnCount-1];
            for (int o = 2; o <= columnCount; o++) {
                fieldNames[o-2] = (rsmd.getColumnName(o));
            }
            // CSV columns have no separate labels, so the same array serves as both option values
            // and display text.
            newvalues = fieldNames;
            AppHelper.appendString(html, "<table class=\"table table-condensed table-striped\"><thead><tr>"
                    + "<th>"+AppHelper.translate(session, "SN")+"</th>");
            for (int v = 2; v <= columnCount; v++) {
                AppHelper.appendString(html, "<th>" + AppHelper.escapeHtml(rsmd.getColumnName(v)) + "</th>");
            }
            AppHelper.appendString(html, "</tr></thead><tbody>");
            int  m = 0;
            while (rows.next()) {
                if (m == 0) {
                    m = 1;
                } else {
                    m = 0;
                }
                AppHelper.appendString(html, "<tr>" + "  <td>" + AppHelper.escapeHtml(rows.getString("__ID")) + "</td>");
                for (int s = 2; s <= columnCount; s++) {
                    String columnValue = rows.getString(s);
                    AppHelper.appendString(html, "<td>" + AppHelper.escapeHtml(columnValue) + "</td>");
                }
                AppHelper.appendString(html, "</tr>");
            }
            AppHelper.appendString(html, "</tbody></table>");
            // The count excludes __ID, so it matches the length of fieldNames.
            count = columnCount-1;
        }
        this.renderComposeForm(request, html, db, session, count, fieldNames, newvalues, dataSourceOption);
    }

    // The notice is printed only when AppHelper.isWeb is false. Otherwise it appends an empty
    // string.
    protected void renderConnectionNotice(HttpServletRequest request, StringBuilder html, DbConnector db, SessionSettings session) {
        AppHelper.appendString(html, "" + (AppHelper.isWeb ? "" :
                "<p  class=\"redcolor center\">" + AppHelper.translate(session,"Ensure your Server is connected to the internet " +
                        " before sending emails ") + "</p>"));
    }

    // The inline script adds a per-page namespace under pU.ps. Validate blocks submission when the
    // body, To or Subject is empty, and resetform clears the body and the attachment inputs.
    // insertHTML2 wraps a field name in braces and inserts it at the caret: it uses
    // document.selection when present, else selectionStart and selectionEnd, else it appends. This
    // produces the {field} placeholders that sendMergedMail replaces.
    protected void renderComposeForm(HttpServletRequest request, StringBuilder html, DbConnector db,
	    SessionSettings session, int fieldCount, String[] fieldnames, String[] fieldLabels, int dataSourceOption) {
        AppHelper.getScriptName(request);
        String scriptName = AppHelper.getScriptName(request);
        AppHelper.appendString(html, "    <hr/> " +
                "\n" +
                "<script type=\"text/javascript\">" +
                "pU.ps." + scriptName + "={};" +
                " pU.ps." + scriptName + ".Validate=function()\n{\n" +
                " if ($$('" + scriptName + "body').value==\"\") {alert('Please Enter Message');return false;}\n" +
                " if ($$('" + scriptName + "To').value==\"\") {alert('Please select the To field');return false;}\n" +
                " if ($$('" + scriptName + "Subject').value==\"\") {alert('Please enter the subject');return false;}\n" +
                "\t//$$('mailcomposer').submit();\n\treturn true;\n};\n" +
                " pU.ps." + scriptName + ".resetform=function()\n{\n" +
                " $$('" + scriptName + "body').value='';" +
                "$('#" + scriptName + "filaAttdiv').empty();" +
                "};" + "\n" +
                " pU.ps." + scriptName + ".insertHTML=function(data)" +
                "{" +
                " pU.ps." + scriptName + ".insertHTML2(data);" +
                "};\n" +
                " pU.ps." + scriptName + ".insertHTML2=function(data){" +
                "var content ='{'+data+'}';" +
                "var myQuery = $$('" + scriptName + "body');" +
                "if (document.selection) {" +
                "   myQuery.focus();" +
                "   sel = document.selection.createRange();" +
                "   sel.text = content;" +
                "   myQuery.insert.focus();" +
                "}" +
                "else if (myQuery.selectionStart || myQuery.selectionStart == '0') {" +
                "   var startPos = myQuery.selectionStart;" +
                "   var endPos = myQuery.selectionEnd;" +
                "   var chainesql= myQuery.value;" +
                "   myQuery.value = chainesql.substring(0, startPos) + content + chainesql.substring(endPos, chainesql.length);" +
                "   myQuery.focus();" +
                "   startPos+=content.length;" +
                "   myQuery.selectionStart=startPos;" +
                "   myQuery.selectionEnd=startPos;" +
                "} else {" +
                "   myQuery.value += content;" +
                "}" +
                "};\n" +
                "</script>");

        // The form posts as multipart data and runs the Validate and resetform hooks defined
        // above.
        AppHelper.openFormFields(html, session, scriptName, new String[]{
            "rpMode", "4",
            "action", "User_Mail_Merged.jsp",
            "enctype", "multipart/form-data",
            "validator", "pU.ps." + scriptName + ".Validate",
            "onpostformreset", "pU.ps." + scriptName + ".resetform",
            "targetcontainer", "1"
        });
        // The SendUsing choice appears only when the MailByUsersAcctEnabled setting is 1, with
        // personal e-mail (1) preselected. Otherwise sendMergedMail falls back to 0.
        if (session.getSettingInt("MailByUsersAcctEnabled") == 1)
            AppHelper.writeFormRow(html, session, AppHelper.translate(session,"Send using"),
                    "<input name=\"SendUsing\" rbig=\"1\" type=\"radio\" value=\"0\"/>" +
                    AppHelper.translate(session,"Default E-Mail") + " &nbsp;&nbsp;&nbsp;&nbsp;<input name=\"SendUsing\" rbig=\"1\" type=\"radio\" value=\"1\" checked />" + AppHelper.translate(session,"Personal E-Mail") + "");
        // Action 2 routes the submit to sendMergedMail. The posted option is recomputed there from
        // the table name.
        AppHelper.appendString(html,"     <input type=\"hidden\" name=\"action\" value=\"2\" />" +
                        "     <input type=\"hidden\" name=\"DataSourceOption\" value=\"" + dataSourceOption + "\" />");
        AppHelper.writeLabeledFormGroupStart(html, session, AppHelper.translate(session,"To(the field containing the email address)"));
        // Each option value is a field name, which sendMergedMail uses as the column to read each
        // row's address from.
        AppHelper.appendString(html,"<select class=\"form-control\" name=\"To\" id=\"" + scriptName + "To\" required=\"required\" >" +
                "<option value=''></option>");
        for (int h = 0; h < fieldCount; h++) {
            AppHelper.appendString(html, "<option value='" + AppHelper.escapeHtml(fieldnames[h]) +
                    "'>" + AppHelper.escapeHtml(fieldLabels[h]) + "</option>");
        }
        AppHelper.appendString(html, "</select>");
        AppHelper.writeFormGroupEnd(html, session);
        // After a failed send, the posted subject is refilled. The body textarea always starts
        // empty.
        AppHelper.writeTextInputRow(html, session, "Subject", (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "Subject"))?AppHelper.getRequestText(request, "Subject"):""), AppHelper.translate(session,"Subject"), null, true,
                new String[]{
                        "rows", "1",
                        "id", scriptName + "Subject"
                });


        // Each click appends another "attach[]" file input with its own remove link.
        // sendMergedMail collects these parts only when mail is actually queued.
        AppHelper.writeFormRow(html, session, AppHelper.translate(session,"Attach Files"),
                "<span class=\"link underline redcolor\" onclick=\"$('#" + scriptName + "filaAttdiv')" +
                        ".append('<p><input class=\\'inline\\' name=\\'attach[]\\' type=\\'file\\' " + "/><span class" +
                        "=\\'ml10 link underline\\' " +"onclick=\\'$(this).parent().remove()\\'>" + AppHelper.translate(session,"Remove") + "</span></p>')\">" +
                        AppHelper.translate(session,"Attach File") + "</span>" +
                        "<div id=\"" + scriptName + "filaAttdiv\" style=\" width:100%; max-height:200px; overflow:auto\">" +
                        "</div>");


        AppHelper.appendString(html,"<div class=\"mtb10\" >" +
                "<div class=\"col-xs-4\"> " +
                        "<h3 >" + AppHelper.translate(session,"Merge Fields") + "</h3>" +
                "<table class=\"table table-condensed table-striped\" >");
        // The field name is escaped for a JavaScript string and then for the HTML attribute, so
        // clicking a row inserts the name correctly in braces.
        for (int h = 0; h < fieldCount; h++) {
            AppHelper.appendString(html,"<tr class=\"link\" title=\"insert field: " + AppHelper.escapeHtml(fieldLabels[h]) + "into the message\" " +
                    "onclick=\"pU.ps." + scriptName + ".insertHTML('" + AppHelper.escapeHtml(AppHelper.escapeJsString(fieldnames[h])) + "')\"><td>" +
                    AppHelper.escapeHtml(fieldLabels[h]) + "</td></tr>");
        }
        // The schedule section is hidden for CSV sources and when SMSScheduleEnabled is 0. This
        // matches the server, which schedules only in the query branch.
        AppHelper.appendString(html, "</table></div><div class=\"col-xs-8\"><h3 >" + AppHelper.translate(session,"Message") + "</h3>"
                + "<textarea id=\"" + scriptName + "body\"  name=\"body\" rows=\"8\" style=\"width:100%\" ></textarea>" +
                "</div>  \n" +
                "</div>" +
                "<hr/>" +
                "<div style=\"clear: both;" + (dataSourceOption != 1 && session.getSettingInt("SMSScheduleEnabled") != 0 ? "" : "display:none") + "\">");
        // Option values 0, 1 and 2 are the "scheduled" values that sendMergedMail checks. The
        // onchange handler shows the one-time div for 1, the frequency div for 2, and neither for
        // 0.
        AppHelper.writeFormRow(html, session, AppHelper.translate(session,"Schedule Option"),
                "<select  class=\"form-control\" name=\"scheduled\"  onchange=\"" +
                        "if(this.value==1){$('#" + scriptName + "schedulediv').show();$('#" + scriptName + "scheduledivfre').hide();}" +
                        "else if(this.value==2){$('#" + scriptName + "schedulediv').hide();$('#" + scriptName + "scheduledivfre').show();}"
                        + "else{$('#" + scriptName + "schedulediv').hide();$('#" + scriptName + "scheduledivfre').hide();}\">" +
                        "<option value='0'>" + AppHelper.translate(session,"Send Immediately") + "</option>" +
                        "<option value='1'>" + AppHelper.translate(session,"Send at a scheduled time") + "</option>" +
                        "<option value='2'>" + AppHelper.translate(session,"Send at a scheduled frequency") + "</option>" +
                        "</select>");
        // The one-time block supplies ST_Description and ScheduleDateTime. They are read only when
        // "scheduled" is 1.
        AppHelper.appendString(html,"</div><div id=\"" + scriptName + "schedulediv\" style=\"display:none;\">");
        AppHelper.writeTextField(html, session, "ST_Description", AppHelper.translate(session,"Schedule Task Description"));
        AppHelper.writeDateTimeField(html, session, "ScheduleDateTime", "", "Date/Time", false);
        // The frequency block supplies SF_Description and the five multi-select lists. They are
        // read for any other non-zero "scheduled" value.
        AppHelper.appendString(html,"</div><div id=\"" + scriptName + "scheduledivfre\" style=\"display:none;\">");
        AppHelper.writeTextField(html, session, "SF_Description", AppHelper.translate(session,"Schedule Task Description"));

        // There is no "*" option here, so clearing every selection sends a blank list, which is
        // stored as '*'. Preselected "0,15,30,45" expands into four minute values.
        AppHelper.writeFormRow(html, session, AppHelper.translate(session,"Minute(s)"),
                "<select  class=\"select2\" name=\"Minute[]\" size=\"12\" multiple=\"multiple\" >" +
                        "<option value=\"0,15,30,45\" selected >" +
                        " Every Fifteen Minutes</option><option  value=\"0,20,40\"> Every Twenty Minutes</option>" +
                        "<option  value=\"0\"> 0\n</option><option  value=\"5\"> 5\n</option><option  value=\"10\"> 10\n" +
                        "</option><option  value=\"15\"> 15\n</option><option  value=\"20\"> 20\n</option><option  value=\"25\"> 25\n" +
                        "</option><option  value=\"30\"> 30\n</option><option  value=\"35\"> 35\n" +
                        "</option><option  value=\"40\"> 40\n</option><option  value=\"45\"> 45\n" +
                        "</option><option  value=\"50\"> 50\n</option><option  value=\"55\"> 55</option>" +
                        "</select> \n");
        // "*" is preselected, so choosing specific hours without deselecting it relies on the "*,"
        // stripping in sendMergedMail.
        AppHelper.writeFormRow(html, session, AppHelper.translate(session,"Hour(s)"),
                "    <select  class=\"select2\" name=\"Hour[]\" size=\"23\" multiple=\"multiple\" >" +
                        "<option  value=\"*\" selected > Every Hour      \n</option><option  value=\"0,2,4,6,8,10,12,14,16,18,20,22\"> Every Two Hours\n" +
                        "</option><option  value=\"0,4,8,12,16,20\"> Every Four Hours\n</option><option  value=\"0,6,12,18\" > Every Six Hours\n" +
                        "</option><option  value=\"0,12\"> Every Twelve Hours\n</option><option  value=\"0\"> 12 AM/Midnight" +
                        "\n</option><option  value=\"1\"> 1 AM\n</option><option  value=\"2\"> 2 AM\n</option>" +
                        "<option  value=\"3\"> 3 AM\n</option><option  value=\"4\"> 4 AM\n</option>" +
                        "<option  value=\"5\"> 5 AM\n" +
                        "</option><option  value=\"6\"> 6 AM\n</option><option  value=\"7\"> 7 AM\n" +
                        "</option><option  value=\"8\"> 8 AM\n</option><option  value=\"9\"> 9 AM\n" +
                        "</option><option  value=\"10\">10 AM\n</option><option  value=\"11\">11 AM\n" +
                        "</option><option  value=\"12\">12 PM/Noon\n</option><option  value=\"13\">1 PM\n" +
                        "</option><option  value=\"14\">2 PM\n</option><option  value=\"15\">3 PM\n" +
                        "</option><option  value=\"16\">4 PM\n</option><option  value=\"17\">5 PM\n" +
                        "</option><option  value=\"18\">6 PM\n</option><option  value=\"19\">7 PM\n" +
                        "</option><option  value=\"20\">8 PM\n</option><option  value=\"21\">9 PM\n" +
                        "</option><option  value=\"22\">10 PM\n</option><option  value=\"23\">11 PM\n" +
                        "</option></select>");
        // Day values 1 to 31 follow the same star rule as hours.
        AppHelper.writeFormRow(html, session, AppHelper.translate(session,"Day(s)"),
                "<select  class=\"select2\" name=\"Day[]\" size=\"23\" multiple=\"multiple\" >" +
                        "<option  value=\"*\" selected>  Every Day</option><option  value=\"1\"> 1\n" +
                        "</option><option  value=\"2\"> 2\n</option><option  value=\"3\"> 3\n" +
                        "</option><option  value=\"4\"> 4\n</option><option  value=\"5\"> 5\n" +
                        "</option><option  value=\"6\"> 6\n</option><option  value=\"7\"> 7\n" +
                        "</option><option  value=\"8\"> 8\n</option><option  value=\"9\"> 9\n" +
                        "</option><option  value=\"10\"> 10\n</option><option  value=\"11\"> 11\n" +
                        "</option><option  value=\"12\"> 12\n</option><option  value=\"13\"> 13\n" +
                        "</option><option  value=\"14\"> 14\n</option><option  value=\"15\"> 15\n" +
                        "</option><option  value=\"16\"> 16\n</option><option  value=\"17\"> 17\n" +
                        "</option><option  value=\"18\"> 18\n</option><option  value=\"19\"> 19\n" +
                        "</option><option  value=\"20\"> 20\n</option><option  value=\"21\"> 21\n" +
                        "</option><option  value=\"22\"> 22\n</option><option  value=\"23\"> 23\n" +
                        "</option><option  value=\"24\"> 24\n</option><option  value=\"25\"> 25\n" +
                        "</option><option  value=\"26\"> 26\n</option><option  value=\"27\"> 27\n" +
                        "</option><option  value=\"28\"> 28\n</option><option  value=\"29\"> 29\n" +
                        "</option><option  value=\"30\"> 30\n</option><option  value=\"31\"> 31\n" +
                        "</option></select>");
        // Weekday values are three-letter names, with "*" preselected.
        AppHelper.writeFormRow(html, session, AppHelper.translate(session,"Weekday(s)"),
                "<select class=\"select2\" name=\"Weekday[]\" size=\"8\" multiple=\"multiple\" >" +
                        "<option   value=\"*\" selected> Every Week Day\n</option><option  value=\"Sun\"> Sunday\n" +
                        "</option><option  value=\"Mon\"> Monday\n</option><option  value=\"Tue\"> Tuesday\n" +
                        "</option><option  value=\"Wed\"> Wednesday\n</option><option  value=\"Thu\"> Thursday\n" +
                        "</option><option  value=\"Fri\"> Friday\n</option><option  value=\"Sat\"> Saturday\n" +
                        "</option></select>");
        // Month values are three-letter names, with "*" preselected.
        AppHelper.writeFormRow(html, session, AppHelper.translate(session,"Months(s)"),
                "<select  class=\"select2\" name=\"Month[]\" size=\"13\" multiple=\"multiple\" >" +
                        "<option  value=\"*\" selected > Every Month\n" +
                        "</option><option  value=\"Jan\"> January\n</option><option  value=\"Feb\"> February\n" +
                        "</option><option  value=\"Mar\"> March\n</option><option  value=\"Apr\"> April\n" +
                        "</option><option  value=\"May\"> May\n</option><option  value=\"Jun\"> June\n" +
                        "</option><option  value=\"Jul\"> July\n</option><option  value=\"Aug\"> August\n" +
                        "</option><option  value=\"Sep\"> September\n</option><option  value=\"Oct\"> October\n" +
                        "</option><option  value=\"Nov\"> November\n</option><option  value=\"Dec\"> December\n" +
                        "</option></select>");
        AppHelper.appendString(html,"</div>");
        AppHelper.writeFormButtons(html, session, scriptName, AppHelper.translate(session,"Cancel/Reset"), AppHelper.translate(session,"Send"));
    }

    @Override
    public String getServletInfo() {
        return "User_Mail_Merged";
    }

    // Only a non-null name wrapped in backticks and starting with temp_ matches. "`temp_ab12`"
    // gives true, while a query path such as "DataQueryBaseM?action=6&qid1=7" or an empty string
    // gives false.
    static boolean isTempTable(String name) {
        return name != null && name.matches("`temp_[^`]+`");
    }

}
