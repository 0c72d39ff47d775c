/*
 * Shows a date-range form and, once a start date is submitted, emails each eligible user an HTML
 * digest of their chosen report gadgets, with a PDF copy attached when one can be written.
 * renderPage builds the form and calls sendReports only for a non-blank start date; both write
 * into the same StringBuilder, which is sent to the browser at the end. sendReports loads company
 * settings into the shared SessionSettings and sets up one MailSender. For each user it then
 * overwrites that same settings object with the user's profile, binds it to the HTTP session,
 * renders the permitted gadgets and sends the mail.
 */
package reports;

import app.db.DbConnector;
import java.io.IOException;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DefaultReport;
import app.web2.MailSender;
import app.web2.ParameterRequestWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@WebServlet(name = "DailyReportsMailer", urlPatterns = {"/DailyReportsMailer", "/DailyReportsMailer.jsp"})
public class DailyReportsMailer extends BaseServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) throws IOException {
		AppHelper.checkSession(request, response, settings, db);
		// Module "191" is the same code that recipients must carry in their Access column in the
		// user query below.
		AppHelper.checkModuleAccess(request, settings, db, "191", true);
		StringBuilder out = new StringBuilder();
		// The submitted dates are written back into the inputs, so the form keeps the range after
		// posting.
		String startDate = AppHelper.dateValueIfPresent(request, settings,"startDate");
		String stopDate = AppHelper.dateValueIfPresent(request, settings,"stopDate");

		AppHelper.appendHtml(out, "<h1>" + AppHelper.translateText(settings, "Daily Reports Mailer") + "</h1>");

		AppHelper.appendHtml(out, "<form  method=\"post\" >");

		AppHelper.appendHtml(out, (new StringBuilder())
								.append("<h3>").append(AppHelper.translateText(settings, "Select Date Range")).append(": </h3>")

								.append("<h3>").append(AppHelper.translateText(settings, "Start Date")).append(": <input type=\"date\"  name=\"startDate\"  value=\"").append(startDate).append("\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" required /></h3>")
								.append("<h3>").append(AppHelper.translateText(settings, "Stop Date")).append(": <input type=\"date\"  name=\"stopDate\"  value=\"").append(stopDate).append("\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\"  required /></h3>")

								.append("<input type=\"submit\"    value=\"PROCESS\" />")
								.append("             ")
								.append("</form>").toString());

		// Only the start date decides whether mail is sent; the stop date is required by the HTML
		// form alone.
		if (AppHelper.isBlankValue(startDate)) {
			AppHelper.writeBuilder(response.getWriter(), out);
			return;
		}
		sendReports(request, response, db, settings, out, startDate, stopDate);

		AppHelper.writeBuilder(response.getWriter(), out);
	}
	public void sendReports(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings, StringBuilder out, String startDate, String stopDate) {
		String sql = "";

		// LISTS CLIENT INFO
		sql = " select * from  `companyinfo` limit 1";
		// Client profile and system settings come from the first row of each table and must be
		// loaded before the mail and time-zone settings below are read.
		ResultSetWrapper rs = db.query(sql);
		rs.first();
		settings.loadClientProfile(rs);

		// COMPANYPREF INFO
		sql = "SELECT * FROM `companypref`  limit 1";
		rs = db.query(sql);
		rs.first();

		settings.loadSystemSettings(rs);

		String start = startDate;
		String stop = stopDate;

		// The zone-shifted dates are used for gadget parameters, the subject and the PDF file
		// name.
		start = AppHelper.convertDateZone(settings.timeZoneOffset, start, "");
		stop = AppHelper.convertDateZone(settings.timeZoneOffset, stop, "");
		// Declared outside the try so the cleanup after the catch still runs when an exception
		// stops the loop part-way.
		HttpSession session = null;
		try {
			// Either flag being 0 throws into the catch below, so no user is processed and only
			// the message is shown.
			if (settings.getMailEnabled() == 0) {
				throw new ConnectionException("Email sending not enabled");
			}
			if (settings.getMailDailyReportEnabled() == 0) {
				throw new ConnectionException("Daily Report sending not enabled");
			}
			MailSender mail = new MailSender();

			// A positive provider id applies a preset; otherwise host, port and SSL come from
			// settings and authentication is forced on.
			if (settings.getMailProvider() > 0) {
				mail.applyPreset(settings.getMailProvider());
			} else {
				mail.setHost(settings.getMailHost());
				mail.setPort(settings.getMailPort());
				mail.setUseSsl(settings.getMailUseSSL() == 1);
				mail.setUseAuth(true);
			}

			// For example "A &and; B" becomes "A & B" and then "A  B" before normalizeName runs.
			String from = AppHelper.normalizeName(settings.getCompanyName().replace("&and;", "&").replace("&", ""));
			// Provider 5 sends from a fixed service address without setting a password, and
			// replies go to the configured mailbox.
			if (settings.getMailProvider() == 5) {
				mail.setUsername("mailservice@mailer.example");
				mail.setFrom(from + "<mailservice@mailer.example>");
				mail.setReplyTo(from + "<" + settings.getMailUserName() + ">");
			} else {
				//ALL OTHER PROVIDERS
				mail.setUsername(settings.getMailUserName());
				mail.setPassword(settings.getMailPassword());
				mail.setFrom(from + "<" + settings.getMailUserName() + ">");
				mail.setReplyTo(from + "<" + settings.getMailUserName() + ">");
			}

			mail.addHeader("X-Mailer", settings.appName + " " + settings.version + "." + settings.build);
			boolean xOk = mail.testConnection();

			// A failed test aborts the whole run unless debug mode is on, where the error is only
			// printed and sending goes ahead.
			if (!xOk) {
				if (!settings.appDebugMode) {
					throw new ConnectionException("No Internet Connection or Mail Server not reachable or Mail Login Credentials invalid<br/>" + mail.lastError);
				} else {
					AppHelper.appendHtml(out, "Exception Occured: " + mail.lastError);
				}
			}

			//CURRENCIES
			sql = "SELECT * FROM `currency` order by `ID` asc ";
			ResultSetWrapper rsCurrencies = db.query(sql);
			settings.loadCurrencies(rsCurrencies);
 
			CapturingResponse currRes = new CapturingResponse();

			//BIND GADGETS
			List gadgets = new ArrayList();
			sql = "SELECT * FROM `" + settings.adminDbName + "`.`dailyreport_gadg`  order by `ID` ASC  ";
			ResultSetWrapper rsGadg = db.query(sql);
			while (rsGadg.next()) {
				String[] newRow = new String[5];
				newRow[0] = (rsGadg.getString("ID"));
				newRow[1] = (rsGadg.getString("MID"));
				newRow[2] = (rsGadg.getString("Title"));
				newRow[3] = (rsGadg.getString("XSLT"));
				newRow[4] = (rsGadg.getString("Contentloader"));

				gadgets.add(newRow);
			}
			rsGadg.refreshRows();

			// Selects only users with report items, an external email address and module 191 in
			// Access.
			sql = " select  " + DefaultReport.selectUsersWithCustom(null) + " and `DailyReportItems` is not null and `DailyReportItems` !='' and `ExMail` is not null and `ExMail` !='' and `Access` like '%:191:%' ";
			ResultSetWrapper rsUser = db.query(sql);
			while (rsUser.next()) {
				// Each user's mail starts with inline CSS, so the HTML body and the PDF carry
				// their own styles.
				StringBuilder sb = new StringBuilder();
				AppHelper.appendHtml(sb, "<style  type=\"text/css\" >");
				AppHelper.appendCssFile(sb, "res/css/mailcontent.css",true,settings.webappPath);
				AppHelper.appendHtml(sb, "</style>");

				AppHelper.appendHtml(out, "<br/><br/>Processing daily reports for user: " + rsUser.getString("Title") + " " + rsUser.getString("FirstName") + " " + rsUser.getString("LastName"));
				AppHelper.appendHtml(out, "<br/>user-email: " + rsUser.getString("ExMail"));

				// Invalid addresses are skipped before the settings or the session are changed for
				// that user.
				if (!MailSender.isValidEmail(rsUser.getString("ExMail"))) {
					AppHelper.appendHtml(out, "<br>Invalid Email Address: " + rsUser.getString("ExMail") + " skipping this record... ");
					continue;
				}

				settings.clearScriptBuffer();
				//LOAD USER INTO SESSION
				String uid = rsUser.getString("UID");
				Map params = new HashMap();
				params.put("UID", uid);

				sql = "SELECT 0  as `UsingDefaultPassword`," + DefaultReport.selectUsersWithPasswords(params);
				ResultSetWrapper rsUser_ = db.query(sql);
				rsUser_.first();

				// From here on the settings hold this user's profile, department and preferences,
				// so gadgets render with that user's rights.
				settings.loadStaffProfile(rsUser_);

				// LOAD USER DEPARTMENT INTO PROFILE
				sql = "SELECT * FROM `depts` where `ID`='" + settings.getDeptId() + "'";
				rsUser_ = db.query(sql);
				rsUser_.first();
				settings.setDeptName(rsUser_.getString("Name"));

				// LOAD USER PREFERENCES

				sql = "SELECT * FROM `users_cust` where `ID`='" + settings.getUserId() + "'";
				rsUser_ = db.query(sql);
				rsUser_.first();

				settings.loadUserPreferences(rsUser_);

				//CREATE USER SESSION

				db.executeUpdate("delete from  `session`  where  `SessionID`='" + escapeSqlText(AppHelper.getSessionId(request)) + "'  ");
				String browser = AppHelper.parseUserAgent(request);
				String bwid = AppHelper.buildClientKey(request, settings);
				db.executeUpdate("INSERT INTO `session` (`SessionID` ,`UID`,`IP`,`BrowserID`,`Browser` ,`LastUpdated`) VALUES ('" + escapeSqlText(AppHelper.getSessionId(request)) + "', '" + escapeSqlText(String.valueOf(settings.getUserId())) + "','" + escapeSqlText(request.getRemoteAddr()) + "','" + escapeSqlText(bwid) + "','" + escapeSqlText(browser) + "',NOW())");

				session = request.getSession(true);
				session.setAttribute("user", settings);

				String arp = AppHelper.joinAccessList(":", ",", rsUser.getString("Access"));
				int countUserGadgets = 0;
				AppHelper.appendHtml(out, "<br/>User Gadget IDs: " + rsUser.getString("DailyReportItems"));
				for (String[] gadget : (List<String[]>) gadgets) {
					// A gadget is rendered only if its ID is listed in DailyReportItems and at
					// least one of its MID values is in the user's access list.
					if (AppHelper.isInCsv(rsUser.getString("DailyReportItems"), gadget[0])) {
						if (AppHelper.anyInCsv(gadget[1], arp)) {

							countUserGadgets++;
							// Backslash-escaped quotes in the stored title are turned back into
							// plain quotes.
							sb.append("<div class='contentpage'><hr/><h1 class=\"moduletitle\">").append(settings.stripSpansDouble(gadget[2].replaceAll("\\\\'", "'"))).append("</h1> ");

							// These defaults ask the loader for output without page chrome, in
							// report mode, for the date range and with RowLimit -1.
							TreeMap parParams = new TreeMap();
							parParams.put("_noUI", new String[]{"1"});
							parParams.put("rpMode", new String[]{"1"});
							parParams.put("startDate", new String[]{start});
							parParams.put("stopDate", new String[]{stop});
							parParams.put("RowLimit", new String[]{"-1"});

							try {
								// Query pairs after "?" in the loader string override the
								// defaults, e.g. "x?type=2&a=1" adds type=2 and a=1. With no "?",
								// indexOf returns -1 and the whole string is parsed. A pair
								// without "=" throws, and the catch skips the remaining pairs.
								String xGadg = gadget[4].substring(gadget[4].indexOf("?") + 1);
								if (xGadg != null && !xGadg.isEmpty()) {
									String[] pairs = xGadg.split("&");
									for (String pair : pairs) {
										String[] keyValue = pair.split("=");
										parParams.put(keyValue[0], new String[]{keyValue[1]});
									}
								}
							} catch (Exception ex) {
							}

							// The shared capturing response is cleared after each gadget, so the
							// next one starts empty.
							dispatchToClass(new ParameterRequestWrapper(request, parParams), currRes, db, settings, gadget[4], null);
							sb.append(currRes.getContent());

							currRes.clear();
							sb.append("</div>");
						}
					}
				}
				String subj = "Daily Reports from " + start + " to " + stop;

				mail.setTo(rsUser.getString("ExMail"));
				mail.setSubject(subj);
				mail.setHtml(sb.toString());

				// The name combines the dates, the user id directly followed by the client id, and
				// a random number from 0 to 1000000.
				String pdf = AppHelper.joinPath(settings.webappPath, "tmp/") + "/"
						+ "Daily_Reports_from_" + start + "_to_" + stop + "_" + settings.getUserId()
						+ settings.getClientId() + "_" + Math.round(Math.random() * 1000000) + ".pdf";
				
				// The PDF is attached only when writing it succeeds; the mail is sent either way.
				if (AppHelper.writeHtmlPdf(sb, pdf, AppHelper.getBaseUrl(request))) {
					mail.addAttachment(pdf);
				}
						

				// This flag picks the log status: "SENT", or "FAILED-" followed by the mail error.
				int sent = 1;
				if (!mail.send()) {
					sent = 0;
					AppHelper.appendHtml(out, "<br> Error:" + mail.lastError);
				}

				//LOG MAIL INFO IN DATABASE
				if (db != null && AppHelper.isWeb) {
					AppHelper.logMailEntry(settings, db, mail.getTo(), mail.getBcc(), subj, mail.getFrom(), mail.getReplyTo(), (sent != 0 ? "SENT" : "FAILED-" + mail.lastError));
				}
				// The same MailSender is reused for the next user, so it is reset here after
				// logging.
				mail.reset();

				//CLEAN UP TEMP FILES
				if (pdf != null && !pdf.isEmpty()) {
					// Errors while deleting the temporary PDF are ignored.
					try {
						File file = new File(pdf);
						file.delete();
					} catch (Exception ex) {
					}
				}
				//CLEAN UP USER SESSION FROM DATABASE
				db.executeUpdate("delete from  `session`  where  `SessionID`='" + escapeSqlText(AppHelper.getSessionId(request)) + "'    or `LastUpdated` < SUBTIME(NOW(),'00:" + settings.getSessionTimeout() + ":00')");
			}

			AppHelper.appendHtml(out, "<br/><p>" + AppHelper.translateText(settings, "Finished Processing and Sending reports for current client") + "</p>");

		} catch (Exception ex) {
			// Any exception ends processing for all remaining users and is shown in an error div.
			AppHelper.appendHtml(out, "<div class='error'>" + ex.getMessage() + "</div>");
		}

		//CLOSE USER SESSION FOR THIS REQUEST
		if (session != null) {
			// Only the session of the last processed user is still bound here; it is cleared and
			// invalidated.
			session.removeAttribute("user");
			session.removeAttribute("conn");
			session.removeAttribute("config");
			session.invalidate();
		}
	}

	private static String escapeSqlText(String value) {
		// Backslashes are doubled before quotes, so neither can close the SQL string; a null value
		// becomes the text "null".
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public String getServletInfo() {
		return "About Page for the applcation";
	}

 
}
