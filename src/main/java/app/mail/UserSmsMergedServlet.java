/*
 * Builds a multi-step page that sends one SMS text merged with values from each row of a data
 * source, either a saved custom query or an uploaded CSV file. The posted action picks the step:
 * none shows the source chooser, or the preview when a source is already remembered; 1 records the
 * source and previews it; 3 previews; 2 merges and sends or schedules. The session settings
 * tempmergetable and tempmergetabledesc carry the source name and label between requests, and
 * mergeAndSend clears them after a successful pass. For custom queries the code calls
 * logModuleActivity with the stored path and then reads the SQL and field list from the request
 * attributes CoreSQL and Fields. Merged messages are handed to a background SmsJobRunner, while
 * scheduled custom-query sends are stored as one row in smsschedules instead.
 */
package app.mail;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.error.RowValues;
import app.session.SessionSettings;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.AppHelper;
import app.web2.WebUtils;

import com.csvreader.CsvReader;

import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.SneakyThrows;

/**
 * Sends an SMS merged with the rows of a custom query or of an uploaded CSV file,
 * either immediately or on a schedule.
 */
@MultipartConfig(fileSizeThreshold=1024*1024*2,maxFileSize=1024*1024*10,maxRequestSize=1024*1024*50)
@WebServlet(name="User_SMS_Merged", urlPatterns = { "/User_SMS_Merged" ,"/User_SMS_Merged.jsp"})
public class UserSmsMergedServlet extends BaseServlet{

	// Holds no per-instance state: every step receives the request, session and database as
	// arguments.
	public UserSmsMergedServlet(){

	}

	// Entry point for both URL patterns. It checks the session and module access, stops early when
	// SMS is disabled or no API URL is configured, then chooses a step from the action value and
	// writes the HTML built in buff.
	@Override
	public void renderPage(
			HttpServletRequest req,
			HttpServletResponse res,
			DbConnector db,
			SessionSettings session){
		AppHelper.checkSession(req, res, session, db);		// ensure user is logged in
		AppHelper.checkModuleAccess(req, session, db, "212", true);
		AppHelper.getScriptName(req);
         StringBuilder buff=new StringBuilder();
         // Guard: with SMSEnabled set to 0 only the message is written and the response is
         // finished, so no form or data access follows.
         if(session.getSettingInt("SMSEnabled")==0)
         {
        	 session.setFooterBuffer("SMS sending not enabled");
             AppHelper.appendMessages(buff, session);
             WebUtils.finishResponse(res, buff);
             return;
         }
         // A non-empty SMSAPIURL lets processing continue through the empty branch; an empty one
         // ends the request with a footer message, in the same way as the guard above.
         if(!session.getSettingString("SMSAPIURL").isEmpty()){
        	 
         }else{
        	 session.setFooterBuffer("SMS API not PROVIDED");
             AppHelper.appendMessages(buff, session);
             WebUtils.finishResponse(res, buff);
             return;
         }
         // The wrapper around the real response is passed to every step, and mergeAndSend and
         // showPreview pass it on to logModuleActivity when they run a custom query.
         CapturingResponse capturedres=new CapturingResponse(res);
         String action="";int iaction=0;
         // action is read twice: as text, used below to see whether any value was posted, and as
         // an absolute integer that picks the switch case. A posted "0", as sent by the Change
         // datasource button, is non-empty text, so it skips the session fallback and reaches the
         // default branch.
         if(WebUtils.isNotNullString(WebUtils.getRequestValue(req, "action"))){
        	 action=WebUtils.getAttrString(req, "action");
        	 iaction=WebUtils.getAbsIntParam(req, "action");
         }
         int DataSourceOption=WebUtils.getAbsIntParam(req, "DataSourceOption");//0=Custom Query other is just using csv
         // Description is the data source label shown in the preview heading and added to
         // scheduled task descriptions; the chooser fills it from the selected query's text.
         String Description=WebUtils.getAttrString(req, "Description");
         
         // With no action posted but a source still stored in the session, the page reopens on the
         // preview (case 3). DataSourceOption is rebuilt from the stored name: 1 when
         // MailMergeServlet.isTempTable accepts it as a temp table, otherwise 0. A blank
         // Description falls back to the stored label.
         if(action.isEmpty()){
             if(WebUtils.isNotBlank(session.getSettingString("tempmergetable"))){
                 iaction=3;
                 DataSourceOption=MailMergeServlet.isTempTable(session.getSettingString("tempmergetable"))?1:0;
                 if(WebUtils.isBlank(Description)){
                     Description=(session.getSettingString("tempmergetabledesc")+"");
                 }
             }
         }
         switch(iaction){
                 case 1:{
                      // Step 1 records the chosen source and continues straight into the preview;
                      // on error it returns to the chooser.
                      prepareDataSource(DataSourceOption, Description, req, buff, capturedres, db, session);
                     break;
                 }
                 case 2:{
                	 // Sending needs a source stored by an earlier step; without one the user is
                	 // told to start again and no form is drawn.
                	 if(WebUtils.isNotBlank(session.getSettingString("tempmergetable"))){
                		 mergeAndSend(session.getSettingString("tempmergetable").toString(), DataSourceOption, Description, req, buff, capturedres, db, session);
                     }else{
                    	 session.setFooterBuffer("No datasource specified. Please start afresh");
                         AppHelper.appendReply(buff, session, null);
                         AppHelper.appendMessages(buff, session);
                     }
                     break;
                 }
                 case 3:
                  {
                      // The preview reads the stored name directly; this case is reached through
                      // the fallback above or when 3 is posted.
                      showPreview(session.getSettingString("tempmergetable").toString(), DataSourceOption, Description, req, buff, capturedres, db, session);
                      break;
                  }
                 default:{
                     // Any other value, including 0 and an absent action with nothing stored,
                     // shows the data source chooser.
                     showMergeForm(req, buff, capturedres, db, session);
                     break;
                 }
         }//end switch
         // Every branch only appends HTML to buff, so the content type and no-cache headers are
         // set once here, after the step has run.
         AppHelper.setHtmlContentType(res);
         AppHelper.setNoCacheHeaders(res);
         AppHelper.finishResponse(res, buff);
	}
	/**
	 * Merges the message with each row of the data source and sends it in the background,
	 * or stores it as a scheduled job.
	 */
     protected void mergeAndSend(String ds,int DataSourceOption,String Description
             ,HttpServletRequest req
             ,StringBuilder buff,CapturingResponse respwrapper,DbConnector db,SessionSettings session){
         ResultSetWrapper sdata;
         try{
             // ToType 0 takes each row's number from the column named by ToField; any other value
             // addresses every row to the text typed into To. The check below passes when either
             // of the two is non-blank.
             int typetousetonum= WebUtils.getAbsIntParam(req, "ToType");
            
             String tousetonum=WebUtils.getTrimmedParam(req, "ToField");
             String toNumbers = WebUtils.getAttrString(req, "To");
             String message = WebUtils.getRequestParam(req, "body");
             String sender=session.getSettingString("SMSSender");
             if(sender.isEmpty()){
            	 sender=WebUtils.substringRange(session.getCompanyName().replace(" ", ""), 0, 11);;
             }
             // The body is passed through stripNonAscii before it is checked and merged, so the
             // blank check and every placeholder replacement work on the converted text.
             message= AppHelper.stripNonAscii(message);
             // Validation failures are thrown as ConnectionException and caught at the end of this
             // method, which puts the message in the footer and redraws the preview so the form
             // can be corrected and sent again.
             if(WebUtils.isBlank(toNumbers) && WebUtils.isBlank(tousetonum)){
                throw new ConnectionException("Field for Mobile Numbers not selected");
             }
             if(WebUtils.isBlank(message)){
                 throw new ConnectionException("Message Body not provided");
             }
             // scheduled is 0 for immediate sending, 1 for a single date/time and 2 for a
             // repeating frequency, matching the Schedule Option select written by renderSendForm.
             int scheduleOption=WebUtils.getAbsIntParam(req, "scheduled");
             // rmsg collects HTML notes about rejected numbers, written after the status messages;
             // messages collects (number, text) pairs for the background job.
             StringBuilder rmsg=new StringBuilder();
             ArrayList<RowValues> messages=new ArrayList<>();
             
             //preparing individual messages
             int i;
             int numused=0;
             String tonum="";
             String msgtobeused="";
             // Custom query source. A schedule is stored only here and only when
             // SMSScheduleEnabled is non-zero; otherwise the rows are merged now, even if a
             // schedule option was chosen.
             if(DataSourceOption==0){
            	          if(scheduleOption!=0 && session.getSettingInt("SMSScheduleEnabled")!=0)
            	          {// directly submit all the records with query to the smsschedule table
            	        	// The stored schedule keeps a single recipient source: ToType 0 clears
            	        	// the typed numbers and keeps the field name, any other value clears
            	        	// the field name.
            	        	if(typetousetonum==0){toNumbers="";}else{tousetonum="";}
            	        	String datePart="";
            	        	// Columns that do not apply stay as the unquoted SQL literal NULL: a
            	        	// one-time schedule leaves the five frequency columns NULL, a
            	        	// frequency schedule leaves ScheduleDateTime NULL.
            	        	String ScheduleDateTime="NULL";
            	        	String Min="NULL", Hou="NULL", Day="NULL", WeD="NULL", Mon="NULL";
            	        	String taskDescription="";
            	        	if(scheduleOption==1){
            	        		taskDescription=WebUtils.getAttrString(req, "ST_Description");
            	        		datePart=AppHelper.getRequestOrSetting(req, session, "ScheduleDateTime");
            	        		// The date/time comes from the request or the stored setting
            	        		// through getRequestOrSetting; a blank value aborts before
            	        		// anything is stored, and a present one is escaped and wrapped in
            	        		// TimeStamp(...).
            	        		if(WebUtils.isBlank(datePart))
            	        		{throw new ConnectionException("Schedule Date/Time not specified");}
            	        		ScheduleDateTime=" TimeStamp('"+WebUtils.escapeSqlString(datePart)+"') ";
            	        	}else{
            	        		taskDescription=WebUtils.getAttrString(req, "SF_Description");
            	        		// Each multi-select is joined with commas and made into a quoted
            	        		// SQL literal. No selection gives '*'. When a star is mixed with
            	        		// other values, each "*," is removed: Every Hour plus 3 joins to
            	        		// "*,3" and is stored as '3', while a lone "*" stays '*'. Minutes
            	        		// 0,15,30,45 plus 5 give '0,15,30,45,5'.
            	        		Min=WebUtils.escapeSqlString(WebUtils.joinArray(",", WebUtils.getParamValues(req, "Minute[]")));  if(WebUtils.isBlank(Min)) Min="'*'" ; else if(!Min.equals("*") && Min.contains("*"))Min="'"+Min.replace("*,", "")+"'"; else Min="'"+Min+"'";
                                Hou=WebUtils.escapeSqlString(WebUtils.joinArray(",", WebUtils.getParamValues(req, "Hour[]")));  if(WebUtils.isBlank(Hou)) Hou="'*'" ; else if(!Hou.equals("*") && Hou.contains("*"))Hou="'"+Hou.replace("*,", "")+"'"; else Hou="'"+Hou+"'";
                                Day=WebUtils.escapeSqlString(WebUtils.joinArray(",", WebUtils.getParamValues(req, "Day[]")));  if(WebUtils.isBlank(Day)) Day="'*'" ; else if(!Day.equals("*") && Day.contains("*"))Day="'"+Day.replace("*,", "")+"'"; else Day="'"+Day+"'";
                                WeD=WebUtils.escapeSqlString(WebUtils.joinArray(",", WebUtils.getParamValues(req, "Weekday[]")));  if(WebUtils.isBlank(WeD)) WeD="'*'" ; else if(!WeD.equals("*") && WeD.contains("*"))WeD="'"+WeD.replace("*,", "")+"'"; else WeD="'"+WeD+"'";
                                Mon=WebUtils.escapeSqlString(WebUtils.joinArray(",", WebUtils.getParamValues(req, "Month[]")));  if(WebUtils.isBlank(Mon)) Mon="'*'" ; else if(!Mon.equals("*") && Mon.contains("*"))Mon="'"+Mon.replace("*,", "")+"'"; else Mon="'"+Mon+"'";
        	        		}
            	        	// The CoreSQL attribute is read right after this call, so the call
            	        	// must come first; the stored module path is passed with a leading
            	        	// slash.
            	        	AppHelper.logModuleActivity(req, respwrapper, db, "/"+ds);
            	        	String qq=(String)req.getAttribute("CoreSQL");
            	        	// The schedule row holds all that is needed later: the owner, the task
            	        	// description followed by the source label in brackets, timing,
            	        	// recipients, the message, and the query SQL Base64-encoded. Nothing
            	        	// is queued here, so messages stays empty and the user is told the
            	        	// merged sms was scheduled.
            	        	db.executeUpdate("insert into `smsschedules` set "+
            	        			  	" `ID`="+"null"+
            	                	"  ,"+"`UserID`="+session.getUserId()+
            	                	"  ,"+"`Description`="+"'"+WebUtils.escapeSqlString(taskDescription)+" ("+WebUtils.escapeSqlString(Description)+")"+"'"+
            	                	"  ,"+"`ScheduleDateTime`="+ScheduleDateTime+
            	                	"  ,"+"`Min`="+Min+
            	                	"  ,"+"`Hou`="+Hou+
            	                	"  ,"+"`Day`="+Day+
            	                	"  ,"+"`WeD`="+WeD+
            	                	"  ,"+"`Mon`="+Mon+
            	                	"  ,"+"`To`="+"'"+WebUtils.escapeSqlString(toNumbers)+"'"+
            	                	"  ,"+"`Message`="+"'"+WebUtils.escapeSqlString(message)+"'"+
            	                	"  ,"+"`ToField`="+"'"+WebUtils.escapeSqlString(tousetonum)+"'"+
            	                	"  ,"+"`CustomQuery`="+"'"+WebUtils.base64EncodeUtf8(qq)+"'"
            	               	 );
                          }
                          else
                          {
                        	  // As in the scheduled branch, logModuleActivity runs first because
                        	  // CoreSQL and Fields are read from the request right after it.
                        	  AppHelper.logModuleActivity(req, respwrapper, db, "/"+ds);
                              String sql=(String)req.getAttribute("CoreSQL");
                              // Fields holds one RowValues per query column in result order; first
                              // is the merge key used in {key} placeholders, second is the label
                              // shown in the form.
                              List fds=(List)req.getAttribute("Fields");
                              int fdsize=fds.size();
                              sdata=db.query(sql);
                              
                              RowValues temp;
                                
                                // Each result row yields at most one message. With ToType other
                                // than 0 every row gets the same typed To text as its recipient,
                                // so the list gets one entry per row, all to those numbers.
                                while(sdata.next()){
                                    msgtobeused=message;
                                    tonum="";
                                    if(typetousetonum==0){
                                    	tonum=sdata.getString(tousetonum);
                                    }else{
                                    	tonum=toNumbers;
                                    }
                                    
                                    // Rows whose recipient fails isPhoneLength are skipped and
                                    // noted in rmsg instead of stopping the send.
                                    if(WebUtils.isPhoneLength(tonum)){
                                        // Placeholders are replaced by position: Fields entry i-1
                                        // names result column i, and a null value becomes an empty
                                        // string. With Fields [name, balance] and a row (Sam, 40),
                                        // "Hi {name}, you owe {balance}" becomes "Hi Sam, you owe
                                        // 40". Placeholders with no matching field stay as typed.
                                        for(i=1;i<=fdsize;i++){
                                            temp=(RowValues)fds.get(i-1);
                                            msgtobeused=msgtobeused.replace("{"+temp.first+"}", Objects.toString(sdata.getString(i), ""));
                                        }
                                         messages.add(new RowValues(tonum,msgtobeused));
                                    }else{
                                        rmsg.append("<h3>" + AppHelper.escapeHtml(tonum) + " is an invalid number</h3>");
                                    }
                                }
                                sdata.resetCursor();
                          }
             }//end if(DataSourceOption==0){
             else{
                 // CSV source. The stored name must pass isTempTable before it is used in SQL;
                 // otherwise the user is told to start again.
                 if(!MailMergeServlet.isTempTable(ds)){throw new ConnectionException("No datasource specified. Please start afresh");}
                 sdata=db.query(" select * "+" from "+ds);
                 ResultSetMetaData sm=sdata.getMetaData();
                 // numused counts every column of the temp table, including the generated __ID, so
                 // {__ID} is also replaced, by the row's auto-increment value.
                 numused=sm.getColumnCount();
                 while(sdata.next()){
                      msgtobeused=message;
                      tonum="";
                      if(typetousetonum==0){
                    	tonum=sdata.getString(tousetonum);
                      }else{
                    	tonum=toNumbers;
                      }
                      
                      if(WebUtils.isPhoneLength(tonum)){
                          // Keys here are the temp table's column names: the header names with
                          // spaces turned into underscores, or Column_1, Column_2 and so on. A
                          // header "First Name" therefore needs the placeholder {First_Name}.
                          for(i=1;i<=numused;i++){
                                msgtobeused=msgtobeused.replace("{"+sm.getColumnName(i)+"}", sdata.getString(i));
                          }
                           messages.add(new RowValues(tonum, msgtobeused));
                      }else{
                          rmsg.append("<h3>" + AppHelper.escapeHtml(tonum) + " is an invalid number</h3>");
                      }
                 }
                 sdata.resetCursor();
                 // The temp table is dropped once all its rows are merged, before sending starts,
                 // so the same upload cannot be merged twice; the session keys are cleared just
                 // below.
                 db.tryExecuteUpdate(" drop table "+ds);
             } 
             // Both keys are cleared whenever the method gets this far, scheduled or not, so the
             // next request without an action shows the chooser again.
             session.putStringSetting("tempmergetable", "");
             session.putStringSetting("tempmergetabledesc", "");
             // An empty list means either a stored schedule or that no row had a usable number;
             // scheduleOption alone decides which of the two messages is shown.
             if(!(messages.size()>0)){
            	 if(scheduleOption>0)
            		 session.setHeaderBuffer("Merged sms scheduled");
            	 else
            		 session.setFooterBuffer("No merged sms was sent");
            	 
             }
             else
             {
            	 // The merged list, this servlet and the session are given to an SmsJobRunner
            	 // scheduled through WebUtils.runLater, and the header reports the count as being
            	 // processed in the background.
            	 WebUtils.runLater(new SmsJobRunner(this,session,messages));
            	 session.setHeaderBuffer("Total of: "+messages.size()+" merged sms  is been processed/sent on the background ");
             }
             // Output order: reply area, optional internet warning, session messages, then the
             // rejected-number notes from rmsg.
             AppHelper.appendReply(buff, session, null);
             showInternetWarning(req, buff, db, session);
             AppHelper.appendMessages(buff, session);
             WebUtils.appendObject(buff, rmsg);
     
         }catch(Exception e){
             // Any failure, including the validation ConnectionExceptions, is printed to standard
             // output and its message shown in the footer; the session keys stay set, so the
             // preview can be redrawn with the same source and the form sent again.
             e.printStackTrace(System.out);
             session.setFooterBuffer(e.getMessage());
             showPreview(ds, DataSourceOption, Description, req, buff, respwrapper, db, session);
         }
     }

     // Draws the chooser: a multipart form posting action=1 with a radio choice between a saved
     // custom query and a CSV upload. Both sections carry a class built from the page id and each
     // radio toggles that class, so switching the radio swaps which section is visible; the query
     // section starts shown to match the checked radio.
     protected void showMergeForm(HttpServletRequest req
             ,StringBuilder buff,CapturingResponse respwrapper,DbConnector db,SessionSettings session){
         
         showInternetWarning(req, buff, db, session);
        AppHelper.appendMessages(buff, session);
        String pageid=AppHelper.getScriptName(req);
        // The hidden Description sits just before the select, and the select's onchange copies the
        // chosen option text into it through $(this).prev(), so the query's name travels with the
        // form; for CSV uploads it stays "Uploaded Data".
        WebUtils.appendString(buff
        		 ,"    <form    action=\"" + WebUtils.fileNameOf(WebUtils.getRequestUri(req)) + "\" enctype=\"multipart/form-data\"  method=\"post\"    rpMode=\"4\"  id=\"" + pageid + "regeditform\" targetcontainer=\"1\" >"
        		+"<input type=\"hidden\" name=\"action\" value=\"1\" />"
        		+"<p>Datasource Option: "
        		+"<input rbig=\"1\" type=\"radio\" name=\"DataSourceOption\" value=\"0\" checked onchange=\"$('." + pageid + "datasourcedivs').toggle()\">Custom Queries &nbsp;&nbsp;&nbsp;&nbsp;"
        		+"<input rbig=\"1\" type=\"radio\" name=\"DataSourceOption\" value=\"1\" onchange=\"$('." + pageid + "datasourcedivs').toggle()\">CSV File Upload "
        		+"</p>"
        		+"<div  class=\"" + pageid + "datasourcedivs cquery \" >"
        		+"<p>Select Custom Query to use:\n"
        		+"<input  type=\"hidden\" name=\"Description\" value=\"Uploaded Data\" />"
        		+"<select name=\"ModulePath\" onchange=\"$(this).prev().val(this.options[this.selectedIndex].text)\" >"
        		+"<option value=\"\" ></option>"
        	  );
        // Lists the user's saved queries from two tables. customquery rows keep their own DS and
        // ModulePath with Mode 0; customquery_m rows get Mode 1, DS -1 and the fixed path
        // DataQueryBaseM.
        ResultSetWrapper rs=db.query(
         "SELECT 0 as `Mode`"
         +",`DS`      ,`ID`,`Type`"
        		 +",`ModulePath`,`Description` "
        		 +"FROM `customquery` WHERE   `UID`="+session.getUserId()+"   "
        		 + " union "
        		 + "SELECT 1 as `Mode`,'-1' as `DS`,`ID`,`Type`"
        		 + ",'DataQueryBaseM' as `ModulePath`,`Description` "
        		 +"FROM `customquery_m` WHERE   `UID`="+session.getUserId()+" "
         ); 
        	 while(rs.next()){
         		 	 // Each option value is a module path with a query string: DS 0 appends with
         		 	 // '&', any other DS starts it with '?', then action=6 and qid plus the Mode.
         		 	 // A customquery_m row with ID 7 gives DataQueryBaseM?action=6&qid1=7. This
         		 	 // value is what prepareDataSource stores and later hands to
         		 	 // logModuleActivity.
         		 	 WebUtils.appendString(buff, "<option value=\""+rs.getString("ModulePath")+(rs.getInt("DS")==0? "&" : "?")+ "action=6&qid"+rs.getString("Mode")+"="+rs.getString("ID")+"\" >"+ rs.getString("Description")+"</option>");
          }
      rs.refreshRows();                          
              WebUtils.appendString(buff
             		 ,"</select>     "
             		+"</p>"
                   +"<input type=\"reset\" class=\"btn btn-default\" value=\"Cancel\" />"
                   +"<input type=\"submit\"   class=\"btn btn-primary\" value=\"Proceed\" />"
                   +"</div>"
                   +"<div  class=\"" + pageid + "datasourcedivs csvupload\" style=\"display:none\" >"
                   +"    <label>Select the CSV file to use:\n"
                   + "<input type=\"file\" name=\"file_csv\" >"
                   +"</label>"
                   +"<p><input name=\"rowheader\" cbig=\"1\" type=\"checkbox\" value=\"1\" /> Check if  First Row is the Header( if checked the first row of your uploaded data will be used as Header )\n"
                   +"</p>"
                   + "<input type=\"reset\" class=\"btn btn-default\" value=\"Cancel\" />"
                   + "<input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Upload Data\" />"
                   +"</div>"
                  +"    </form>");
     }
      // Handles step 1. For a custom query it remembers the chosen path and label in the session;
      // for an upload it copies the CSV into a new temp table. Both continue into showPreview; any
      // exception clears attachments and returns to the chooser with the error in the footer.
      protected void prepareDataSource(int DataSourceOption,String Description
              ,HttpServletRequest req
              ,StringBuilder buff,CapturingResponse respwrapper,DbConnector db,SessionSettings session){
                String ds;
                try{
                        if(DataSourceOption==0)
                        {
                            // just store the selected custom query in the session
                            ds=WebUtils.getParam(req, "ModulePath");
                            // These two keys carry the source to the preview and send steps;
                            // mergeAndSend clears them after use.
                            session.putStringSetting("tempmergetable", ds);
                            session.putStringSetting("tempmergetabledesc", Description);
                        }
                        else{
                             // getPartFiles gives an array for the file_csv part: element 0 is
                             // checked for the extension and deleted after import, element 1 is
                             // the path given to CsvReader. A null result means nothing was
                             // uploaded.
                             String[] vals=AppHelper.getPartFiles(req, session,"file_csv");
                             String chk="";
                              if(vals==null){throw new ConnectionException("No CSV or Excel  File Uploaded");}
                              chk=vals[0];
                              // The extension test compares the last three characters exactly, so
                              // "list.csv" passes while "LIST.CSV" or "data.xlsx" is rejected.
                              if(AppHelper.substringFrom(chk,WebUtils.lengthOf(chk)-3).equals("csv")==false)
                              {
                                             throw new ConnectionException("The File is not a CSV file: "+chk);
                              }
                              else{
                                      CsvReader csv=new CsvReader(vals[1],',');
                                      int rowheader=0;
                                      // rowheader is 1 when the checkbox was ticked; an unticked
                                      // checkbox is not posted, which leaves it 0.
                                      if(WebUtils.isNotBlank(WebUtils.getRequestValue(req, "rowheader"))){ rowheader=WebUtils.getAbsIntParam(req, "rowheader");
                                      }
                                      int allused=0;
                                      int ncolumns;
                                      int savedrecords=0;
                                      int i=0;
                                      String[] arows=null;
                                      String[] arows2=null;
                                      // The first record is read here, and its cell count fixes
                                      // the number of table columns for the whole file.
                                      csv.readRecord();
                                      arows=csv.getValues();
                                      if(arows==null){throw new ConnectionException("Could not process data");}
                                      
                                      // arows is turned into column names below, while the copy in
                                      // arows2 keeps the original cells so the first row can still
                                      // be inserted as data when it is not a header.
                                      arows2=arows.clone();
                                      
                                      ncolumns=csv.getColumnCount();
                                      String sqlPart="";
                                      if(ncolumns<=0)
                                      {throw new ConnectionException("Could not process data");}
                                      else{
                                          // With a header, spaces become underscores and backticks
                                          // are doubled for the quoted identifier, so "First Name"
                                          // becomes First_Name; without one the columns are
                                          // Column_1 to Column_N.
                                          for(i=0;i<ncolumns;i++){
                                             if(rowheader==1)
                                             {
                                                 arows[i]=WebUtils.replaceAllIn(" ", "_", arows[i]).replace("`", "``");
                                             }
                                             else
                                             {
                                                 arows[i]="Column_"+(i+1);
                                             }
                                          }
                                          // Clearing arows2 makes the insert loop skip the header
                                          // row on its first pass.
                                          if(rowheader==1)
                                          {            
                                              arows2=null;
                                          }
                                      }
                                      // A temp table left by an earlier upload in this session is
                                      // dropped and the keys cleared before a new table is made,
                                      // so the session tracks one upload table at a time.
                                      if(WebUtils.isNotBlank(session.getSettingString("tempmergetable"))){
                                          if(MailMergeServlet.isTempTable(session.getSettingString("tempmergetable"))) db.tryExecuteUpdate(" drop table "+session.getSettingString("tempmergetable"));
                                          session.putStringSetting("tempmergetable", "");
                                          session.putStringSetting("tempmergetabledesc", "");
                                      }
                                      // The name is temp_ plus a random token, already wrapped in
                                      // backticks so it can be queried and dropped as stored.
                                      ds="`temp_"+WebUtils.randomToken()+"`";
                                      // Every CSV column becomes a nullable TEXT column after an
                                      // auto-increment __ID primary key, which the preview shows
                                      // as the row number.
                                      sqlPart="create table "+ds+"" +
                                                      "("+
                                                        "`__ID` BIGINT NOT NULL AUTO_INCREMENT ,"
                                              ;
                                      for(i=0;i<ncolumns;i++){
                                          sqlPart+=" `"+arows[i]+"` TEXT NULL ,";
                                      }
                                      sqlPart+=" PRIMARY KEY ( `__ID` ) ) ENGINE=INNODB";
                                      // The update result is turned into text and parsed back; -1
                                      // or lower counts as failure, for example when a header
                                      // named __ID clashes with the generated key column.
                                      sqlPart=db.tryExecuteUpdate(sqlPart)+"";
                                      if(Integer.parseInt(sqlPart)<=-1)
                                          {throw new ConnectionException("Could not create temp table ensure that the file does not have any coloumn like __ID ");}
                                      else{
                                              // The name is stored as soon as the table exists, so
                                              // a later upload or send can find it and drop it.
                                              session.putStringSetting("tempmergetable", ds);
                                              sqlPart="";
                                              // The backtick-quoted column list is built once, for
                                              // example `First_Name`, `Phone` for a two-column
                                              // header.
                                              for(i=0;i<ncolumns;i++){
                                                      sqlPart+=((i==0)? "`"+arows[i]+"`" : ", `"+arows[i]+"`");
                                              }
                                              int pin=0;
                                              int pstart=0;
                                              int used=ncolumns;
                                           // Inserts the current record, then reads the next,
                                           // ending when readRecord returns false. Cells are taken
                                           // for positions 0 to ncolumns-1: a shorter record is
                                           // padded with empty strings and extra cells are
                                           // dropped. With three columns, the record [Sam, 0801]
                                           // inserts 'Sam', '0801', ''.
                                           do{
                                               if(arows2!=null)
                                               {
                                                String datpin=""; 
                                                for(pin=pstart;pin<used;pin++)
                                                        datpin+= (pin==pstart)? "'"+WebUtils.escapeSqlString(pin<arows2.length? arows2[pin] : "")+"'" : ", '"+WebUtils.escapeSqlString(pin<arows2.length? arows2[pin] : "")+"'";
                                                // INSERT IGNORE is used, and only a positive update
                                                // count adds to savedrecords, so ignored rows are
                                                // not counted in the message shown.
                                                if(    (db.tryExecuteUpdate("INSERT ignore " + "INTO " + ds + " (" + sqlPart + ") VALUES (" + datpin + ")"))>0)
                                                    { savedrecords++;
                                                    }
                                               }   
                                                  allused++;
                                                   arows2=null;
                                                   if(csv.readRecord()){arows2=csv.getValues();}
                                           }while(!(arows2==null));
                                              // The reader is closed, the vals[0] file deleted and
                                              // the session attachments cleared, leaving the temp
                                              // table as the only copy of the data.
                                              csv.close();
                                              new File(vals[0]).delete();
                                              session.setHeaderBuffer( "Total records of : " + savedrecords + " from the uploaded data has been  saved into a temp location ");
                                              AppHelper.clearAttachments(session);
                                      }
                              }
                        }      
                // For a custom query ds is the stored module path; for an upload it is the new
                // temp table name.
                showPreview(ds, DataSourceOption, Description, req, buff, respwrapper, db, session);
           
              }catch(Exception e){
                  // Attachments are cleared here too; a temp table created before the failure
                  // stays recorded in the session and is dropped by the next upload.
                  AppHelper.clearAttachments(session);
                  session.setFooterBuffer(e.getMessage());
                  showMergeForm(req, buff, respwrapper, db, session);
              }
      }
     
	 // Draws the source heading and preview, then the send form. @SneakyThrows lets checked
	 // exceptions such as SQLException from metadata calls leave undeclared: from
	 // prepareDataSource they are caught there, while from the catch block of mergeAndSend they
	 // reach renderPage.
	 @SneakyThrows
	 protected void showPreview(String ds,int DataSourceOption,String Description
             ,HttpServletRequest req
             ,StringBuilder buff,CapturingResponse respwrapper,DbConnector db,SessionSettings session){
        showInternetWarning(req, buff, db, session);
        
        AppHelper.appendMessages(buff, session);
        // The Change datasource form posts action=0, which renderPage sees as a present action, so
        // it returns to the chooser instead of reopening this preview.
        WebUtils.appendString(buff, ""
        		+ "<h3> Data Source: "+AppHelper.escapeHtml(Description)
        		+"    <form    action=\"" + WebUtils.fileNameOf(WebUtils.getRequestUri(req)) + "\"  method=\"post\"  targetcontainer=\"1\" >"
                    +"<input type=\"hidden\" name=\"action\" value=\"0\" />"
                   +"<input type=\"submit\"   class=\"btn btn-primary \" value=\"Change datasource\" />"
                  +"    </form>"
                  +"</h3>");
         int numused=0;
         String[] fields=null;
         String[] ofields=null;
         // For a custom query no rows are shown; the module is run through logModuleActivity and
         // its Fields attribute supplies merge keys (first) and labels (second).
         if(DataSourceOption==0){
             /*DataSourceOption 0 means we have custom query path*/    
             AppHelper.logModuleActivity(req, respwrapper, db, "/"+ds);
             List tfds=(List)req.getAttribute("Fields");
             int fdsz=tfds.size();
             numused=fdsz;
            fields=new String[fdsz];
            ofields=new String[fdsz];
             RowValues temp;
             for(int ai=0;ai<fdsz;ai++){
                 temp=(RowValues)tfds.get(ai);
                 fields[ai]=temp.first;
                 ofields[ai]=temp.second;
             }
       } else {
                    /* this means uploaded data */    

                    WebUtils.appendString(buff
                            ,"<br/> Displaying the first five rows of your uploaded data:"
                    );
                     ResultSetWrapper sdata;
                     // The stored name must pass isTempTable before it is used in SQL.
                     if(!MailMergeServlet.isTempTable(ds)){throw new ConnectionException("No datasource specified. Please start afresh");}
                     // Five rows are fetched for display; the send step reads the whole table
                     // again.
                     sdata=db.query("select * from  "+ds+" limit 5");
                     ResultSetMetaData sm=sdata.getMetaData();
                     numused=sm.getColumnCount();
                     
                     // the first column is the generated __ID
                     fields=new String[numused-1];
                     // Column 1 is the generated __ID and is skipped, so fields holds just the CSV
                     // columns; for uploads keys and labels are the same array.
                     for(int fi=2;fi<=numused;fi++){
                         fields[fi-2]=sm.getColumnName(fi);
                     }
                     ofields=fields;
                     WebUtils.appendString(buff,"<table class=\"table table-condensed table-striped\">"
                         +"<thead><tr><th>"+AppHelper.translate(session, "SN")+"</th>"
                     );
                     for(int fi=2;fi<=numused;fi++){
                         WebUtils.appendString(buff,
                            "<th>"+AppHelper.escapeHtml(sm.getColumnName(fi))+"</th>"
                         );
                     }
                     WebUtils.appendString(buff,"</tr></thead><tbody>"
                     );
                     int ri=0;
                     // Each row shows its __ID in the SN column, then the CSV values in column
                     // order.
                     while(sdata.next()){
                         ri=(ri==0)?1 : 0;
                         WebUtils.appendString(buff,"<tr>"
                                 +"  <td>"+AppHelper.escapeHtml(sdata.getString("__ID"))+"</td>");
                         for(int fi=2;fi<=numused;fi++){
                             WebUtils.appendString(buff,"<td>"+AppHelper.escapeHtml(sdata.getString(fi))+"</td>"
                             );
                         }
                         WebUtils.appendString(buff,"</tr>"
                         );
                     }
                     WebUtils.appendString(buff,"</tbody></table>"
                     );
                     // numused drops the __ID column so it matches the length of fields passed to
                     // renderSendForm.
                     numused=numused-1;
       }        
         renderSendForm(req, buff, respwrapper, db, session,numused,fields,ofields,DataSourceOption,Description);
     }
     
	 // Adds a red reminder to check the server's internet connection unless AppHelper.isWeb is
	 // set, in which case nothing is added.
	 protected void showInternetWarning(HttpServletRequest req, StringBuilder buff,DbConnector db,SessionSettings session){
                     WebUtils.appendString(buff, (AppHelper.isWeb ? "" : "<p  class=\"redcolor center\">"+AppHelper.translate(session, "Ensure your Server is connected to the internet  before sending sms ")+"</p>"));
		
		
    }

	 // Draws the send form posting action=2, with the source option and label kept in hidden
	 // fields. The first numused entries of fields and ofields feed both the mobile-number field
	 // list and the clickable merge field table, so both arrays need at least numused entries.
	 protected void renderSendForm(HttpServletRequest req,StringBuilder buff,CapturingResponse respwrapper,DbConnector db,SessionSettings session,int numused,String[] fields,String[] ofields,int DataSourceOption,String Description
                 )
     {             String pageid=AppHelper.getScriptName(req);
	                WebUtils.appendString(buff, "     <hr/> \n");
                          // The validator and onpostformreset entries name the Validate and
                          // resetform functions defined in the script at the end, so those names
                          // must stay in step.
                          WebUtils.dataEntryFormOpen(buff, session, pageid, new String[]{"rpMode","4","action","User_SMS_Merged.jsp","validator","pU.ps."+pageid+".Validate","onpostformreset","pU.ps."+pageid+".resetform"});
                          WebUtils.appendString(buff,
                            " \n<input type=\"hidden\" name=\"action\" value=\"2\" />"
                                 +"<input type=\"hidden\" name=\"DataSourceOption\" value=\""+DataSourceOption+"\" />"
                                   +"<input type=\"hidden\" name=\"Description\" value=\""+Description+"\" />"
                          );
                          AppHelper.writeFormGroup(buff, session, AppHelper.translate(session, "Sender"),  "<span >"+session.getSettingString("SMSSender")+"</span>"
                                   );
                          // Option 0 picks a field and 1 uses typed numbers; the select toggles
                          // both divs, and the field div starts visible to match option 0.
                          AppHelper.writeFormGroup(buff, session, AppHelper.translate(session, "Mobile Number Source"),  "<select  class=\"form-control\" name=\"ToType\"  onchange=\"$('#"+pageid+"ToFieldDiv').toggle();$('#"+pageid+"ToDiv').toggle();\">"
                                  +"<option value='0'>"+AppHelper.translate(session,"A field from datasource")+"</option>"
                                  +"<option value='1'>Specific mobile number(s)</option>"
                                  +"</select>"
                                   );
                          WebUtils.appendString(buff,"<div id=\""+pageid+"ToFieldDiv\">");
                          AppHelper.writeLabeledFormGroupStart(buff, session, AppHelper.translate(session, "Field for mobile number"));  
                          // Option values are the merge keys mergeAndSend uses to read each row's
                          // number; option labels are the display names.
                          WebUtils.appendString(buff ,"<select id=\""+pageid+"ToField\" name=\"ToField\" class=\"form-control\" errmsg=\"Select the field that has the mobile number\" >"
                                  +"<option value=''></option>");
                          for(int ai=0;ai<numused;ai++){
                                    WebUtils.appendString(buff,"<option value='"+AppHelper.escapeHtml(fields[ai])+"'>"+AppHelper.escapeHtml(ofields[ai])+"</option>"
                                            );
                          }
                          WebUtils.appendString(buff, "</select>");
                          AppHelper.writeFormGroupEnd(buff, session);
                          WebUtils.appendString(buff,"</div>");
                          WebUtils.appendString(buff ,"<div id=\""+pageid+"ToDiv\" style=\"display:none;\">"
                                   +"<textarea class=\"form-control\" id=\""+pageid+"To\"  name=\"To\"  rows=\"3\"  placeholder=\"Enter the mobile numbers here separated by comma\"></textarea>"
                                  +"</div>          "

                                  +"<div >"
                                  +"<div class=\"col-xs-4\"> "
                                  +"<h3 >"+AppHelper.translate(session, "Merge Fields")+"</h3>"
                                  + "<table class=\"table table-condensed table-striped\" id=\""+pageid+"MergerTable\">"
                                  );
                           // Clicking a row calls insertHTML with the key, escaped for JavaScript
                           // and then HTML, which puts {key} at the cursor, the same form
                           // mergeAndSend replaces.
                           for(int ai=0;ai<numused;ai++){
                                    WebUtils.appendString(buff,"<tr class=\"link\" title=\"insert field: "+AppHelper.escapeHtml(ofields[ai])+" into the message\" onclick=\"pU.ps."+pageid+".insertHTML('"+AppHelper.escapeHtml(AppHelper.escapeJsString(fields[ai]))+"')\"><td>"+AppHelper.escapeHtml(ofields[ai])+"</td></tr>"

                                            );
                          }                              
                          // The schedule section is hidden for CSV sources and when
                          // SMSScheduleEnabled is 0, mirroring when mergeAndSend stores a
                          // schedule; a hidden select still posts its first option, 0, so those
                          // sends go out at once.
                          WebUtils.appendString(buff, 
                                   ("</table></div><div class=\"col-xs-8\">"
                                   +"<h3 >"+AppHelper.translate(session, "Message")+"</h3>"
                                   +"<p>"
                                   +"<textarea class=\"form-control\" onblur=\"pU.ps."+pageid+".checkrem(true)\" onkeypress=\"pU.ps."+pageid+".checkrem(false)\" class=\"valid1\" errmsg=\"Enter the message\" id=\""+pageid+"Message\" name=\"body\"  rows=\"4\" ></textarea>"
                                   +"<br/><span id=\"rem\">("+AppHelper.translate(session, "Characters used")+" : <span id=\""+pageid+"remch\" class=\"name\">0</span>,  "+AppHelper.translate(session, "Messages")+" : <span id=\""+pageid+"remmsg\" class=\"name\">0</span>)</span>"
                                           + "     </p>"
                                           +"</div>  \n" +"</div>")
                                   + "<hr/>"
                                  +"<div style=\""+(((DataSourceOption!=1 && session.getSettingInt("SMSScheduleEnabled")!=0)) ? "" : "display:none")+"\">"
                                  );
                          // Values 0, 1 and 2 match the scheduled codes read by mergeAndSend; the
                          // onchange shows the date/time pane for 1, the frequency pane for 2, and
                          // neither for 0.
                          AppHelper.writeFormGroup(buff, session, AppHelper.translate(session, "Schedule Option"),  
                                   "<select  class=\"form-control\" name=\"scheduled\"  onchange=\"if(this.value==1){$('#"+pageid+"schedulediv').show();$('#"+pageid+"scheduledivfre').hide();}"
                                   +"else if(this.value==2){$('#"+pageid+"schedulediv').hide();$('#"+pageid+"scheduledivfre').show();}"
                                   +"else{$('#"+pageid+"schedulediv').hide();$('#"+pageid+"scheduledivfre').hide();}"
                                   +"\">"
                                   +"<option value='0'>"+AppHelper.translate(session, "Send Immediately")+"</option>"
                                   +"<option value='1'>"+AppHelper.translate(session, "Send at a scheduled time")+"</option>"
                                   +"<option value='2'>"+AppHelper.translate(session, "Send at a scheduled frequency")+"</option>"
                                   +"</select>"
                          );

                   		// Two hidden panes follow, one for a single date/time and one for the
                   		// frequency selects; both are posted whatever is chosen, and mergeAndSend
                   		// reads only the set that matches scheduled.
                   		WebUtils.appendString(buff, "</div><div id=\""+pageid+"schedulediv\" style=\"display:none;\">");	
                          AppHelper.appendHiddenInput(buff, session, "ST_Description", AppHelper.translate(session, "Schedule Task Description"));
                          AppHelper.addDateTimeField(buff, session, "ScheduleDateTime", "", AppHelper.translate(session, "Date/Time"), false);
                   		WebUtils.appendString(buff, "</div><div id=\""+pageid+"scheduledivfre\" style=\"display:none;\">");
                          AppHelper.appendHiddenInput(buff, session, "SF_Description", AppHelper.translate(session, "Schedule Task Description"));
                          // Minute presets post lists such as 0,15,30,45; several choices are
                          // joined with commas by mergeAndSend, and Every Fifteen Minutes is
                          // preselected.
                          AppHelper.writeFormGroup(buff, session, AppHelper.translate(session, "Minute(s)"), 							
                                    "<select  class=\"select2\" name=\"Minute[]\" size=\"12\" multiple=\"multiple\" >"
                                   +"<option value=\"0,15,30,45\" selected >"+AppHelper.translate(session, "Every Fifteen Minutes")+"</option>"
                                   +"<option  value=\"0,20,40\">"+AppHelper.translate(session, "Every Twenty Minutes")+"</option>"
                                   +"<option  value=\"0\"> 0\n</option><option  value=\"5\"> 5\n"
                                   +"</option><option  value=\"10\"> 10\n"
                                   +"</option><option  value=\"15\"> 15\n"
                                   +"</option><option  value=\"20\"> 20\n"
                                   +"</option><option  value=\"25\"> 25\n"
                                   +"</option><option  value=\"30\"> 30\n"
                                   +"</option><option  value=\"35\"> 35\n"
                                   +"</option><option  value=\"40\"> 40\n"
                                   +"</option><option  value=\"45\"> 45\n"
                                   +"</option><option  value=\"50\"> 50\n"
                                   +"</option><option  value=\"55\"> 55</option>"
                                   +"</select> \n"
                          );
                           // Every Hour posts "*", which mergeAndSend stores as '*' when chosen
                           // alone and removes when chosen with other hours.
                           AppHelper.writeFormGroup(buff, session, AppHelper.translate(session, "Hour(s)"),
                                  "    <select  class=\"select2\" name=\"Hour[]\" size=\"23\" multiple=\"multiple\" >"
                                          +"<option  value=\"*\" selected >"+AppHelper.translate(session, "Every Hour")+"</option>"
                                          +"<option  value=\"0,2,4,6,8,10,12,14,16,18,20,22\">"+AppHelper.translate(session, "Every Two Hours")+"</option>"
                                          +"<option  value=\"0,4,8,12,16,20\">"+AppHelper.translate(session, "Every Four Hours")+"</option>"
                                          +"<option  value=\"0,6,12,18\" >"+AppHelper.translate(session, "Every Six Hours")+"</option>"
                                          +"<option  value=\"0,12\">"+AppHelper.translate(session, "Every Twelve Hours")+"</option>"
                                          +"<option  value=\"0\"> 12 AM/Midnight\n"
                                          +"</option><option  value=\"1\"> 1 AM\n"
                                          +"</option><option  value=\"2\"> 2 AM\n"
                                          +"</option><option  value=\"3\"> 3 AM\n"
                                          +"</option><option  value=\"4\"> 4 AM\n"
                                          +"</option><option  value=\"5\"> 5 AM\n"
                                          +"</option><option  value=\"6\"> 6 AM\n"
                                          +"</option><option  value=\"7\"> 7 AM\n"
                                          +"</option><option  value=\"8\"> 8 AM\n"
                                          +"</option><option  value=\"9\"> 9 AM\n"
                                          +"</option><option  value=\"10\">10 AM\n"
                                          +"</option><option  value=\"11\">11 AM\n"
                                          +"</option><option  value=\"12\">12 PM/Noon\n"
                                          +"</option><option  value=\"13\">1 PM\n"
                                          +"</option><option  value=\"14\">2 PM\n"
                                          +"</option><option  value=\"15\">3 PM\n"
                                          +"</option><option  value=\"16\">4 PM\n"
                                          +"</option><option  value=\"17\">5 PM\n"
                                          +"</option><option  value=\"18\">6 PM\n"
                                          +"</option><option  value=\"19\">7 PM\n"
                                          +"</option><option  value=\"20\">8 PM\n"
                                          +"</option><option  value=\"21\">9 PM\n"
                                          +"</option><option  value=\"22\">10 PM\n"
                                          +"</option><option  value=\"23\">11 PM\n"
                                          +"</option></select>"
                         );
                         AppHelper.writeFormGroup(buff, session, AppHelper.translate(session, "Day(s)"), 
                                  "<select  class=\"select2\" name=\"Day[]\" size=\"23\" multiple=\"multiple\" >"
                                          +"<option  value=\"*\" selected>  Every Day</option>"
                                          +"<option  value=\"1\"> 1\n</option><option  value=\"2\"> 2\n</option><option  value=\"3\"> 3\n</option><option  value=\"4\"> 4\n</option><option  value=\"5\"> 5"
                                          +"\n</option><option  value=\"6\"> 6\n</option><option  value=\"7\"> 7\n</option><option  value=\"8\"> 8\n</option><option  value=\"9\"> 9\n</option><option  value=\"10\"> 10\n"
                                          +"</option><option  value=\"11\"> 11\n</option><option  value=\"12\"> 12\n</option><option  value=\"13\"> 13\n</option><option  value=\"14\"> 14\n</option><option  value=\"15\"> 15\n"
                                          +"</option><option  value=\"16\"> 16\n</option><option  value=\"17\"> 17\n</option><option  value=\"18\"> 18\n</option><option  value=\"19\"> 19\n</option><option  value=\"20\"> 20\n"
                                          +"</option><option  value=\"21\"> 21\n</option><option  value=\"22\"> 22\n</option><option  value=\"23\"> 23\n</option><option  value=\"24\"> 24\n</option><option  value=\"25\"> 25\n"
                                          +"</option><option  value=\"26\"> 26\n</option><option  value=\"27\"> 27\n</option><option  value=\"28\"> 28\n</option><option  value=\"29\"> 29\n</option><option  value=\"30\"> 30\n</option><option  value=\"31\"> 31\n"
                                          +"</option></select>"
                          );
                           // Weekdays and months post three-letter names such as Sun or Jan,
                           // stored as they are.
                           AppHelper.writeFormGroup(buff, session, AppHelper.translate(session, "Weekday(s)"), 
                                  "<select class=\"select2\" name=\"Weekday[]\" size=\"8\" multiple=\"multiple\" >"
                                          + "<option   value=\"*\" selected> Every Week Day\n"
                                  +"</option><option  value=\"Sun\"> Sunday\n"
                                  +"</option><option  value=\"Mon\"> Monday\n"
                                  +"</option><option  value=\"Tue\"> Tuesday\n"
                                  +"</option><option  value=\"Wed\"> Wednesday\n"
                                  +"</option><option  value=\"Thu\"> Thursday\n"
                                  +"</option><option  value=\"Fri\"> Friday\n"
                                  +"</option><option  value=\"Sat\"> Saturday\n"
                                  +"</option></select>"
                          );
                           AppHelper.writeFormGroup(buff, session, AppHelper.translate(session, "Months(s)"),
                                   "<select  class=\"select2\" name=\"Month[]\" size=\"13\" multiple=\"multiple\" >"
                                   +"<option  value=\"*\" selected > Every Month\n</option><option  value=\"Jan\"> January\n</option><option  value=\"Feb\"> February\n"
                                   +"</option><option  value=\"Mar\"> March\n</option><option  value=\"Apr\"> April\n</option><option  value=\"May\"> May\n</option><option  value=\"Jun\"> June\n"
                                   +"</option><option  value=\"Jul\"> July\n</option><option  value=\"Aug\"> August\n</option><option  value=\"Sep\"> September\n</option><option  value=\"Oct\"> October\n"
                                   +"</option><option  value=\"Nov\"> November\n</option><option  value=\"Dec\"> December\n</option></select>");
                   		WebUtils.appendString(buff, "</div>");
                          // Adds the reset and Send buttons, wired to the resetform and Validate
                          // functions below.
                          WebUtils.dataEntryFormSubmitControls(buff, session, pageid, AppHelper.translate(session,"Cancel/Reset"), AppHelper.translate(session,"Send"));
					    
                      // checkrem counts characters, adding one on keypress because the key is not
                      // yet in the value: up to 160 is one message, longer texts count in parts of
                      // 150, so 161 gives ceil(161/150)=2 and 301 gives 3. Validate needs a
                      // recipient field or typed numbers plus a message. insertHTML inserts {key}
                      // through document.selection, else at selectionStart, else at the end.
                      WebUtils.appendString(buff, "<script>"
                                      +"         pU.ps."+pageid+"={};"
                                      + "$('#"+pageid+"Message').css({height:($('#"+pageid+"MergerTable').height()-26) +'px'});"
                                      +"var chr=159;//number of charcter allowed in message\n"
                                      + "var $CPlain=150;"
                                      + "var $Plain=160;"
                                      + " pU.ps."+pageid+".checkrem=function(alt)"
                                      +"{"
                                      +"   if (chr==0)return;"
                                      +"chr=$Plain;"
                                      + "   var obj=$$('"+pageid+"Message');"
                                      + "\tvar data=new String(obj.value);"
                                      + "data=data.length;"
                                      + "if(alt==false) data=data+1;"
                                      + "var msg=1;"
                                      + "if(data>chr)"
                                      + "    {"
                                      + "  chr=$CPlain;"
                                      + "msg=Math.ceil(data/chr);"
                                      +"    }"
                                      + "$$('"+pageid+"remch').innerHTML= new String(data);"
                                      + "$$('"+pageid+"remmsg').innerHTML= new String(msg);"
                                      + "};\n"
                                      + " pU.ps."+pageid+".resetform=function()\n"
                                      + "{\n"
                                      + " $$('"+pageid+"Message').value='';"
                                      +"$('#"+pageid+"scheduledivfre').hide();"
                                      +"$('#"+pageid+"schedulediv').hide();"
                                      + "};\n"
                                      + "  pU.ps."+pageid+".Validate=function()\n"
                                      + " {\n"
                                      + "  if ($$('"+pageid+"To').value==\"\" && $$('"+pageid+"ToField').value==\"\" ) {alert('Please select the To field or enter the mobile numbers');return false;}\n"
                                      + "  if ($$('"+pageid+"Message').value==\"\") {alert('Please enter the message');return false;}\n"
                                      + " \treturn true;\n"
                                      + " };\n"
                                      + " pU.ps."+pageid+".insertHTML=function(data)"
                                      + "{"
                                      +"var content ='{'+data+'}';"
                                      + "var myQuery = $$('"+pageid+"Message');"
                                      + "if (document.selection) {"
                                      + "   myQuery.focus();"
                                      + "   sel = document.selection.createRange();"
                                      + "   sel.text = content;"
                                      + "   $$('"+pageid+"Message').insert.focus();"
                                      + "}"
                                      + "else if (myQuery.selectionStart || myQuery.selectionStart == '0') {"
                                      + "   var startPos = myQuery.selectionStart;"
                                      + "   var endPos = myQuery.selectionEnd;"
                                      + "   var chainesql= myQuery.value;"
                                      + "   myQuery.value = chainesql.substring(0, startPos) + content + chainesql.substring(endPos, chainesql.length);"
                                      + "   myQuery.focus();"
                                      + "   startPos+=content.length;"
                                      + "   myQuery.selectionStart=startPos;"
                                      + "   myQuery.selectionEnd=startPos;"
                                      + "} else {"
                                      + "   myQuery.value += content;"
                                      + "}"
                                      + "};\n"
                                      + "\t</script>"
                         );                   
     }//END WRITE THE SENT MESSAGE FORM
    
// Returns the same name used in the servlet annotation.
@Override
public String getServletInfo(){
	return "User_SMS_Merged";
}
}
