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
    public void renderPage(HttpServletRequest req,HttpServletResponse resp, DbConnector dbx,SessionSettings appx ) {
        checkSession(req,resp,appx,dbx);
	    checkModulePrivilege(req, appx, dbx, "82,210,213,216,218", true);

	    String scriptname = getScriptName(req);
			String resultBuffer = "";
			
			StringBuilder pageHtml = new StringBuilder();
		
			 int ReportMode = getIntParam(req, "rpMode");
			 
			 boolean debugMode = (isNotBlank(getRequestParam(req, "debug")));
			
			if (appx.getMailEnabled() == 0) 
			{
				appx.setFooterBuffer("Email sending not enabled");
				appendMessages(pageHtml, appx);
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
						checkCsrfToken(req, dbx, appx);

						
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

							if (equalsIgnoreCaseSafe(toText, "ALLCUSTOMERSGLOBALLY")
									|| equalsIgnoreCaseSafe(toText, "ALLCUSTOMERS")
									|| equalsIgnoreCaseSafe(toText, "SELECTEDCUSTOMERS")) {

								checkModuleAccess(req, appx, dbx, "213", true);

								customerIds = getFormParam(req,"IDS");

								if (equalsIgnoreCaseSafe(toText, "SELECTEDCUSTOMERS") && isBlank(customerIds)) {

									throw new ConnectionException("No records was specified");

								}
								sql = "select distinct `Email` from `customers` where `CanReceiveEmail`=1";

								if (isNotBlank(customerIds)) {
									sql = sql + " and `ID` in (" + sqlInList(customerIds) + ")";
								}		
								
								
								

								if ( (equalsIgnoreCaseSafe(toText, "ALLCUSTOMERS") || 
								   (equalsIgnoreCaseSafe(toText, "ALLCUSTOMERSGLOBALLY") && (   !appx.isAccessAllowed(210) )) )) {
									sql = sql + " and `LocationID`=" + appx.getLocationId();
								}

								final ResultSetWrapper rsMaillist = dbx.query(sql);

								while (rsMaillist.next()) {

									if (isBlank(rsMaillist.getString("Email"))) {
										continue;
									}

									if (tempmailList.isEmpty()) {
										tempmailList = rsMaillist.getString("Email");
									} else {
										tempmailList = tempmailList + "," + rsMaillist.getString("Email");
									}

								}// while

								rsMaillist.refreshRows();

								validMailList = removeTrailing(tempmailList, ',');

							} else if (equalsIgnoreCaseSafe(toText, "ALLWALKIN")) {

								validMailList = "";

							} else if (equalsIgnoreCaseSafe(toText, "ALLUSERS")
									|| equalsIgnoreCaseSafe(toText, "SELECTEDUSERS")) {

								checkModuleAccess(req, appx, dbx, "216", true);

								usersIds = getFormParam(req,"IDS");

								if (equalsIgnoreCaseSafe(toText, "SELECTEDUSERS") && isBlank(usersIds)) {

									throw new ConnectionException("No records was specified");

								}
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

								checkModuleAccess(req, appx, dbx, "218", true);

								staffIds = getFormParam(req,"IDS");

								if (equalsIgnoreCaseSafe(toText, "SELECTEDSTAFF") && isBlank(staffIds)) {

									throw new ConnectionException("No records was specified");

								}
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

								final String formatedMaillist = trimChar(toText.replace('\n', ',').replace(",,", ",").replace(",,", ","),',');

								validMailList = formatedMaillist;

							}

						}
						// GET PROPER MAIL LIST

						if (isBlank(validMailList) || isBlank(subject)) {
							throw new ConnectionException("Either Subject or To not provided");
						}

						if (isBlank(body)) {
							body = "<div>" + translate(appx, "EMPTY") + "</div>";
						}

						if (getIntValue(req, "CSSfiles")==1){
						}
                             
						
						boolean sent = sendMailCore(dbx, appx, sendUsing,validMailList, subject, body,collectParts(req, appx, "attach[]"), true, debugMode, appx.getMailProvider(),pageHtml);


						if (!(sent)){
							throw new ConnectionException("Error Sending Mail! Please ensure your Internet Connection or Mail Server is reachable and  Mail Login Credentials valid");
						}


						if (!debugMode) {

							recordFormSubmission(req, dbx, appx);

							appx.setHeaderBuffer("Email with Subject:  '" + subject + "'<br/> Sent");
							
							logActivity(req, appx, dbx,translatePhrase(appx, "sent")+" "+translatePhrase(appx, "mail")+" "+translatePhrase(appx, "with")+" "+translatePhrase(appx, "subject")+": "+subject+" "+translatePhrase(appx, "to")+" "+toText);


						}

						clearAttachments(appx);

					} catch (SQLException e) {
						logSqlErrorNamed(dbx.getLastQuery(), e, appx, getServletInfo());

					} catch (Exception ex) {
						appx.setFooterBuffer(ex.getMessage());
					}
	                
					
					appendReply(pageHtml, appx, null);

				break;
			}
			default: {

				if (appx.getMailEnabled() == 0) {
					appx.setFooterBuffer("Email sending not enabled");
					break;
				}

				if (appx.getMailProvider() == 5 && !debugMode) {
					appx.setFooterBuffer("Specified Mail Provider is not allowed to be used for direct mails");
					break;
				}

				appendText(pageHtml, "" + (isWeb ? "" :"<p  class=\"redcolor center\">"+ translate(appx, "Ensure your Server is connected to the internet  before sending emails ") +"</p>"));
				
				
				appendText(pageHtml, "<script type=\"text/javascript\"> if(!pU.ps."+scriptname+") pU.ps."+scriptname+"={};"
					+" pU.ps." + scriptname + ".Validate=function()\n" + "{\n" + " if ($$('" + scriptname
					+ "body').value==\"\") {alert('Please Enter Message');return false;}\n"
					+ "	return true;\n" + "}\n" + " pU.ps." + scriptname + ".resetform=function()\n"
					+ "{\n" + " $$('" + scriptname + "body').value='';" + "$('#" + scriptname
					+ "filaAttdiv').empty();" + "}\n" + "</script>");
                              

				
				writeFormHeader(pageHtml, appx, scriptname,
						"rpMode","4","action","User_Mail.jsp","enctype","multipart/form-data",
						"validator","pU.ps." + scriptname + ".Validate","onpostformreset","pU.ps." + scriptname + ".resetform");

				
				if (appx.getSettingInt("MailByUsersAcctEnabled")==1){
					appendCategoryPickerWithValue(pageHtml, appx,
						translate(appx, "Send using"),
							
					"<input name=\"SendUsing\" rbig=\"1\" type=\"radio\" value=\"0\"/>"+translate(appx, "Default E-Mail")+" &nbsp;&nbsp;&nbsp;&nbsp;"
							 + "<input name=\"SendUsing\" rbig=\"1\" type=\"radio\" value=\"1\" checked />"+translate(appx, "Personal E-Mail")+""
					
					);								
				
				}
			
				appendTextArea(pageHtml, appx, "To", isNotBlank(getRequestValue(req, "To")) ? escapeHtml(getStringParam(req,"To")): "",translate(appx, "To(separated by comma or each on its own line)"), null,true, "rows", "2");
				
				appendText(pageHtml,"<input  name=\"IDS\" type=\"hidden\" value=\""+(isNotBlank(getRequestValue(req, "IDS"))?escapeHtml(getStringParam(req,"IDS")):"")+"\" /> ");
				
				appendTextArea(pageHtml, appx, "Subject", isNotBlank(getRequestValue(req, "Subject")) ? escapeHtml(getStringParam(req,"Subject")) : "", translate(appx, "Subject"), null,true, "rows", "1");

				appendCategoryPickerWithValue(pageHtml, appx, translate(appx, "Attach Files"),
					
					
					
						
					"<span class=\"link underline redcolor\" onclick=\"$('#" + scriptname +
					"filaAttdiv').append('<p><input class=\\'inline\\' name=\\'attach[]\\' type=\\'file\\' /><span class=\\'ml10 link underline \\' onclick=\\'$(this).parent().remove()\\'>"+translate(appx, "Remove")+"</span></p>')\">"
							
					+ translate(appx, "Attach File")
					+"</span>" 
			
					+"<div id=\"" + scriptname
					+ "filaAttdiv\" style=\" width:100%; max-height:200px; overflow:auto\"></div>");

				
				
				StringBuilder templateText = new StringBuilder();
				try (PreparedStatement template = dbx.getConnection().prepareStatement("select `Path` from `mailtemplate` where `SenderID`=? and `ID`=?")) {
					template.setInt(1, appx.getUserId());
					template.setInt(2, getIntParam(req, "TID"));
					ResultSet found = template.executeQuery();
					if (found.next()) appendFileContent(templateText, appx.appProperties.getProperty("ClientResPath") + "/ClientRes/" + found.getString("Path"));
				}
					appendText(pageHtml, "<textarea id=\"" + scriptname
								+ "body\" "
							+ "class=\"htmleditable\" "
							+ "name=\"body\"  >" + escapeHtml(templateText.toString()) + "</textarea>");
					
								
					writeSubmitButtons(pageHtml, appx, scriptname, translate(appx, "Cancel/Reset"), translate(appx, "Send"));
				

				break;
			}
		}
		

		// RPMODE 5 DEBUG MODE USED IN COMPOSE EMAIL CALL
		if (debugMode){
			ReportMode = 5;
		}


		writeOutput(req,resp,dbx, appx,
				translate(appx, "Compose E-Mail"), pageHtml, ReportMode);


	}// Function End;


	 
	@Override
	public String getServletInfo() {
        return "IMail_compose";
    }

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
