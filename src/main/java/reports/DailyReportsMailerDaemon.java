/*
 * Sends the inherited daily reports once for each qualifying client database and collects an HTML
 * log of the run, which becomes the response.
 */
package reports;

import app.db.DbConnector;
import java.io.IOException;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "DailyReportsMailerDaemon", urlPatterns = {"/DailyReportsMailerDaemon"})
public class DailyReportsMailerDaemon extends DailyReportsMailer {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) throws IOException {
 
		StringBuilder out = new StringBuilder();
		String now = AppHelper.currentDate();
		AppHelper.appendHtml(out, AppHelper.now() + " Daily Report Daemon for Day: " + now + "<br/>");

		// Only clients that are enabled, of type 6, have a non-empty database name and an
		// unexpired license (compared in UTC) are processed.
		ResultSetWrapper rsClients = db.query("select `ID`,`DB_NAME` from `erprev_posrev`.`clients2` where `Enabled`=1 and `Type`=6  and `DB_NAME`!='' and `LicenseExpires` > UTC_TIMESTAMP()");

		while (rsClients.next()) {
			try {
				AppHelper.appendHtml(out, AppHelper.now() + " Executing for client " + rsClients.getString("ID") + " " + rsClients.getString("DB_NAME") + "<br/>");

				// Both the settings property and the connection are switched to the client's
				// database before the reports are sent, so that sendReports works against this
				// client.
				settings.appProperties.setProperty("DBName", rsClients.getString("DB_NAME"));
				db.useDatabase(rsClients.getString("DB_NAME"));
				
				// Today's date is passed as both range bounds, so the reports cover a single day.
				this.sendReports(request, response, db, settings, out, now, now);
				
				
			} catch (Exception ex) {
				// A failure for one client is logged, and the loop goes on to the next client.
				AppHelper.appendHtml(out, AppHelper.now() + " " + ex.getMessage() + "<br/>");
			}
		}
		rsClients.resetCursor();
		response.setContentType("text/html");

		AppHelper.writeBuilder(response.getWriter(), out);
		// The connection is closed only after the log has been written.
		db.closeConnection();
	}

	@Override
	public String getServletInfo() {
		return "About Page for the applcation";
	}

 
}
