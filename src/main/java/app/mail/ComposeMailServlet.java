/*
 * Serves the compose-mail page and handles its submission. With no rpMode, or any value outside
 * 1–5, it builds a multipart form that posts back here with rpMode 4. Modes 4 and 5 check the CSRF
 * token, turn the To field into a comma-separated address list, send the message and its uploaded
 * attachments through sendMailCore, and report success or failure through the session's header and
 * footer buffers. Modes 1–3 add nothing to the page. Every path except the mail-disabled early
 * exit ends in writeOutput with the collected page HTML.
 */
package app.mail;

import static app.web2.AppHelper.*;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

@WebServlet(name = "User_Mail", urlPatterns = {"/User_Mail","/User_Mail.jsp"})
@MultipartConfig(fileSizeThreshold = 2 * 1024 * 1024, maxFileSize = 10 * 1024L * 1024L, maxRequestSize = 10 * 5 * 1024L * 1024L)	 
public class ComposeMailServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest req,HttpServletResponse resp, DbConnector dbx,SessionSettings session ) {
        checkSession(req,resp,session,dbx);
	    // Checked once against the whole module list. Each recipient group below also checks its
	    // own module (213, 216 or 218) before it queries addresses.
	    checkModulePrivilege(req, session, dbx, "82,210,213,216,218", true);

	    String scriptname = getScriptName(req);
			String resultBuffer = "";
			
			StringBuilder pageHtml = new StringBuilder();
		
			 int ReportMode = getIntParam(req, "rpMode");
			 
			 // Any non-blank debug parameter turns on debug mode. Debug mode is passed to
			 // sendMailCore, skips the success bookkeeping, and forces output mode 5 at the end.
			 boolean debugMode = (isNotBlank(getRequestParam(req, "debug")));
			
			// When mail is disabled the response is finished here with only the session messages,
			// so the writeOutput call at the end is not reached.
			if (session.getMailEnabled() == 0) 
			{
				session.setFooterBuffer("Email sending not enabled");
				appendMessages(pageHtml, session);
				finishResponse(resp,pageHtml);
				return;
			}

			
			 
			 switch(ReportMode){
			 
			 
			case 1:
			case 2:
			case 3: {
				
				break;
			}
				
			case 4:
			case 5: {
				// check for CSRF Attacks
					try {
						if (false) throw new SQLException();
						checkCsrfToken(req, dbx, session);

						
						// A missing SendUsing value means 0, the Default E-Mail choice; the form
						// preselects 1 when per-user accounts are enabled.
						final int sendUsing = isNotNullString(getRequestValue(req, "SendUsing")) ? getIntValue(req,"SendUsing") : 0;

						final String toText = getFormParam(req,"To");
						
						final String subject = getFormParam(req,"Subject");
						String body = getHtmlParam(req,"body");

						
						String validMailList = "";

						// GET PROPER MAIL LIST
						{
							String tempmailList = "";

							String customerIds = "";

							String staffIds = "";

							String usersIds = "";

							String sql = "";

							// To is either a group keyword, compared case-insensitively, or free
							// text of addresses, which the final else handles.
							if (equalsIgnoreCaseSafe(toText, "ALLCUSTOMERSGLOBALLY")
									|| equalsIgnoreCaseSafe(toText, "ALLCUSTOMERS")
									|| equalsIgnoreCaseSafe(toText, "SELECTEDCUSTOMERS")) {

								checkModuleAccess(req, session, dbx, "213", true);

								customerIds = getFormParam(req,"IDS");

								// The SELECTED variants need at least one ID. The ALL variants
								// accept an empty IDS and then query every matching row.
								if (equalsIgnoreCaseSafe(toText, "SELECTEDCUSTOMERS") && isBlank(customerIds)) {

									throw new ConnectionException("No records was specified");

								}
								sql = "select distinct `Email` from `customers` where `CanReceiveEmail`=1";

								if (isNotBlank(customerIds)) {
									// IDS is a comma-separated list; sqlInList quotes each entry,
									// so "3, 7" becomes '3','7'.
									sql = sql + " and `ID` in (" + sqlInList(customerIds) + ")";
								}		
								
								
								

								// ALLCUSTOMERS is always limited to the session's location.
								// ALLCUSTOMERSGLOBALLY is limited only when access 210 is missing.
								// SELECTEDCUSTOMERS is never limited by location.
								if ( (equalsIgnoreCaseSafe(toText, "ALLCUSTOMERS") || 
								   (equalsIgnoreCaseSafe(toText, "ALLCUSTOMERSGLOBALLY") && (   !session.isAccessAllowed(210) )) )) {
									sql = sql + " and `LocationID`=" + session.getLocationId();
								}

								final ResultSetWrapper rsMaillist = dbx.query(sql);

								while (rsMaillist.next()) {

									if (isBlank(rsMaillist.getString("Email"))) {
										continue;
									}

									// Blank addresses were skipped above, so the list gets neither
									// a leading comma nor empty entries.
									if (tempmailList.isEmpty()) {
										tempmailList = rsMaillist.getString("Email");
									} else {
										tempmailList = tempmailList + "," + rsMaillist.getString("Email");
									}

								}// while

								rsMaillist.refreshRows();

								validMailList = removeTrailing(tempmailList, ',');

							} else if (equalsIgnoreCaseSafe(toText, "ALLWALKIN")) {

								// No addresses are collected for this keyword, so the blank-list
								// check below rejects the send.
								validMailList = "";

							} else if (equalsIgnoreCaseSafe(toText, "ALLUSERS")
									|| equalsIgnoreCaseSafe(toText, "SELECTEDUSERS")) {

								checkModuleAccess(req, session, dbx, "216", true);

								usersIds = getFormParam(req,"IDS");

								if (equalsIgnoreCaseSafe(toText, "SELECTEDUSERS") && isBlank(usersIds)) {

									throw new ConnectionException("No records was specified");

								}
								// The subquery's closing parenthesis is added only when the query
								// runs, so the optional UID filter ends up inside the subquery
								// over enabled users.
								sql = "select distinct `ExMail` from `staff` where `ID` in ( select `StaffID` from `users` where `Enabled`=1";

								if (isNotBlank(usersIds)) {
									sql = sql + " and `UID` in (" + sqlInList(usersIds) + ")";
								}
								final ResultSetWrapper rsMaillist = dbx.query(sql + ")");

								while (rsMaillist.next()) {

									if (isBlank(rsMaillist.getString("ExMail"))) {
										continue;
									}

									if (tempmailList.isEmpty()) {
										tempmailList = rsMaillist.getString("ExMail");
									} else {
										tempmailList = tempmailList + "," + rsMaillist.getString("ExMail");
									}

								}// while

								rsMaillist.refreshRows();

								validMailList = removeTrailing(tempmailList, ',');

							} else if (equalsIgnoreCaseSafe(toText, "ALLSTAFF")
									|| equalsIgnoreCaseSafe(toText, "SELECTEDSTAFF")) {

								checkModuleAccess(req, session, dbx, "218", true);

								staffIds = getFormParam(req,"IDS");

								if (equalsIgnoreCaseSafe(toText, "SELECTEDSTAFF") && isBlank(staffIds)) {

									throw new ConnectionException("No records was specified");

								}
								// Only staff with Status 1 are included. Here IDS holds staff IDs,
								// whereas the user branch filters on user UIDs.
								sql = "select distinct `ExMail` from `staff` where `Status`=1 ";

								if (isNotBlank(staffIds)) {
									sql = sql + " and `ID` in (" + sqlInList(staffIds) + ")";
								}
								final ResultSetWrapper rsMaillist = dbx.query(sql);

								while (rsMaillist.next()) {

									if (isBlank(rsMaillist.getString("ExMail"))) {
										continue;
									}

									if (tempmailList.isEmpty()) {
										tempmailList = rsMaillist.getString("ExMail");
									} else {
										tempmailList = tempmailList + "," + rsMaillist.getString("ExMail");
									}

								}// while

								rsMaillist.refreshRows();

								validMailList = removeTrailing(tempmailList, ',');

							} else {

								// Free-text addresses: newlines become commas, and runs of commas
								// are collapsed by two passes. For example "a@x\n\nb@y" becomes
								// "a@x,,b@y" and then "a@x,b@y"; trimChar with ',' is then
								// applied.
								final String formatedMaillist = trimChar(toText.replace('\n', ',').replace(",,", ",").replace(",,", ","),',');

								validMailList = formatedMaillist;

							}

						}
						// GET PROPER MAIL LIST

						if (isBlank(validMailList) || isBlank(subject)) {
							// Exceptions thrown here are caught below, and their message is shown
							// in the footer.
							throw new ConnectionException("Either Subject or To not provided");
						}

						if (isBlank(body)) {
							// An empty body is replaced by a translated placeholder, so
							// sendMailCore always receives some HTML.
							body = "<div>" + translate(session, "EMPTY") + "</div>";
						}

						if (getIntValue(req, "CSSfiles")==1){
						}
                             
						
						// Attachments come from the attach[] file parts. pageHtml is passed in as
						// well, and a false return becomes the error below.
						boolean sent = sendMailCore(dbx, session, sendUsing,validMailList, subject, body,collectParts(req, session, "attach[]"), true, debugMode, session.getMailProvider(),pageHtml);


						if (!(sent)){
							throw new ConnectionException("Error Sending Mail! Please ensure your Internet Connection or Mail Server is reachable and  Mail Login Credentials valid");
						}


						// In debug mode the submission is not recorded, no success header is set
						// and nothing is logged.
						if (!debugMode) {

							recordFormSubmission(req, dbx, session);

							session.setHeaderBuffer("Email with Subject:  '" + subject + "'<br/> Sent");
							
							logActivity(req, session, dbx,translatePhrase(session, "sent")+" "+translatePhrase(session, "mail")+" "+translatePhrase(session, "with")+" "+translatePhrase(session, "subject")+": "+subject+" "+translatePhrase(session, "to")+" "+toText);


						}

						// Reached only after a successful send, in either mode; an exception
						// earlier in the try skips it.
						clearAttachments(session);

					} catch (SQLException e) {
						// Database errors are logged together with the last executed query, under
						// the getServletInfo name. Any other failure puts its message in the
						// footer.
						logSqlErrorNamed(dbx.getLastQuery(), e, session, getServletInfo());

					} catch (Exception ex) {
						session.setFooterBuffer(ex.getMessage());
					}
	                
					
					// Appended whether or not the send succeeded, so the reply carries whichever
					// header or footer message was set above.
					appendReply(pageHtml, session, null);

				break;
			}
			default: {

				if (session.getMailEnabled() == 0) {
					session.setFooterBuffer("Email sending not enabled");
					break;
				}

				// Provider value 5 is refused for direct mail unless debug mode is on.
				if (session.getMailProvider() == 5 && !debugMode) {
					session.setFooterBuffer("Specified Mail Provider is not allowed to be used for direct mails");
					break;
				}

				appendText(pageHtml, "" + (isWeb ? "" :"<p  class=\"redcolor center\">"+ translate(session, "Ensure your Server is connected to the internet  before sending emails ") +"</p>"));
				
				
				// The client-side Validate function blocks a submit with an empty body. resetform
				// clears the body and removes every added attachment input.
				appendText(pageHtml, "<script type=\"text/javascript\"> if(!pU.ps."+scriptname+") pU.ps."+scriptname+"={};"
					+" pU.ps." + scriptname + ".Validate=function()\n" + "{\n" + " if ($$('" + scriptname
					+ "body').value==\"\") {alert('Please Enter Message');return false;}\n"
					+ "	return true;\n" + "}\n" + " pU.ps." + scriptname + ".resetform=function()\n"
					+ "{\n" + " $$('" + scriptname + "body').value='';" + "$('#" + scriptname
					+ "filaAttdiv').empty();" + "}\n" + "</script>");
                              

				
				// The form posts back to this servlet as multipart with rpMode 4, so submitting it
				// takes the send branch above.
				writeFormHeader(pageHtml, session, scriptname,
						"rpMode","4","action","User_Mail.jsp","enctype","multipart/form-data",
						"validator","pU.ps." + scriptname + ".Validate","onpostformreset","pU.ps." + scriptname + ".resetform");

				
				// The sender choice appears only when the MailByUsersAcctEnabled setting is 1;
				// otherwise no SendUsing is posted and 0 is used.
				if (session.getSettingInt("MailByUsersAcctEnabled")==1){
					appendCategoryPickerWithValue(pageHtml, session,
						translate(session, "Send using"),
							
					"<input name=\"SendUsing\" rbig=\"1\" type=\"radio\" value=\"0\"/>"+translate(session, "Default E-Mail")+" &nbsp;&nbsp;&nbsp;&nbsp;"
							 + "<input name=\"SendUsing\" rbig=\"1\" type=\"radio\" value=\"1\" checked />"+translate(session, "Personal E-Mail")+""
					
					);								
				
				}
			
				// To, IDS and Subject are prefilled from the request and HTML-escaped, so a caller
				// can open the form with recipients already chosen.
				appendTextArea(pageHtml, session, "To", isNotBlank(getRequestValue(req, "To")) ? escapeHtml(getStringParam(req,"To")): "",translate(session, "To(separated by comma or each on its own line)"), null,true, "rows", "2");
				
				// The hidden IDS carries the selected record IDs through to the SELECTED* branches
				// when the form is posted.
				appendText(pageHtml,"<input  name=\"IDS\" type=\"hidden\" value=\""+(isNotBlank(getRequestValue(req, "IDS"))?escapeHtml(getStringParam(req,"IDS")):"")+"\" /> ");
				
				appendTextArea(pageHtml, session, "Subject", isNotBlank(getRequestValue(req, "Subject")) ? escapeHtml(getStringParam(req,"Subject")) : "", translate(session, "Subject"), null,true, "rows", "1");

				// Each click adds a file input named attach[] with its own Remove link. These
				// inputs are the parts that collectParts reads on submit.
				appendCategoryPickerWithValue(pageHtml, session, translate(session, "Attach Files"),
					
					
					
						
					"<span class=\"link underline redcolor\" onclick=\"$('#" + scriptname +
					"filaAttdiv').append('<p><input class=\\'inline\\' name=\\'attach[]\\' type=\\'file\\' /><span class=\\'ml10 link underline \\' onclick=\\'$(this).parent().remove()\\'>"+translate(session, "Remove")+"</span></p>')\">"
							
					+ translate(session, "Attach File")
					+"</span>" 
			
					+"<div id=\"" + scriptname
					+ "filaAttdiv\" style=\" width:100%; max-height:200px; overflow:auto\"></div>");

				
				
				StringBuilder templateText = new StringBuilder();
				// A template is loaded only when a mailtemplate row matches both the current user
				// as sender and TID. Its file under ClientResPath/ClientRes is read, then escaped
				// into the body textarea.
				try (PreparedStatement template = dbx.getConnection().prepareStatement("select `Path` from `mailtemplate` where `SenderID`=? and `ID`=?")) {
					template.setInt(1, session.getUserId());
					template.setInt(2, getIntParam(req, "TID"));
					ResultSet found = template.executeQuery();
					if (found.next()) appendFileContent(templateText, session.appProperties.getProperty("ClientResPath") + "/ClientRes/" + found.getString("Path"));
				}
					appendText(pageHtml, "<textarea id=\"" + scriptname
								+ "body\" "
							+ "class=\"htmleditable\" "
							+ "name=\"body\"  >" + escapeHtml(templateText.toString()) + "</textarea>");
					
								
					writeSubmitButtons(pageHtml, session, scriptname, translate(session, "Cancel/Reset"), translate(session, "Send"));
				

				break;
			}
		}
		

		// RPMODE 5 DEBUG MODE USED IN COMPOSE EMAIL CALL
		if (debugMode){
			// Debug requests are always rendered with output mode 5, whatever rpMode was
			// requested.
			ReportMode = 5;
		}


		writeOutput(req,resp,dbx, session,
				translate(session, "Compose E-Mail"), pageHtml, ReportMode);


	}// Function End;


	 
	@Override
	public String getServletInfo() {
        // Also used as the log name when SQL errors are recorded during a send.
        return "IMail_compose";
    }

	// Turns a comma-separated ID string into a quoted SQL list, trimming each entry and doubling
	// backslashes and single quotes. Trailing empty entries are dropped by split, but an inner
	// empty one gives ''; for example "4,,9" yields '4','','9'.
	private static String sqlInList(String ids) {
		StringBuilder list = new StringBuilder();
		for (String id : ids.split(",")) {
			if (list.length() > 0) {
				list.append(',');
			}
			list.append('\'').append(id.trim().replace("\\", "\\\\").replace("'", "''")).append('\'');
		}
		return list.toString();
	}
	
	
}
