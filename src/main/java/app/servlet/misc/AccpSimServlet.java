/*
 * Serves a plain-text page of thirty numbered lines, each holding six digits from randomDigits.
 * appendReport is separate and is not called from renderPage. It runs buildPeriods for the session
 * and the given time, then lists sett.periodEndDates under a "For" heading.
 */
package app.servlet.misc;

import static app.web2.AppHelper.*;
import app.session.SessionSettings;

import app.db.DbConnector;

import app.ledger.AccountingReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import lombok.SneakyThrows;

@WebServlet(name = "accp_sim", urlPatterns = { "/accp_sim", "/accp_sim.jsp" })
public class AccpSimServlet extends AccountingReport {

	public void appendReport(StringBuilder sb, DbConnector db, SessionSettings sett, String now) {

		// Runs before the loop, which reads sett.periodEndDates from the same settings object
		// passed to buildPeriods.
		buildPeriods(db, sett, now);
		appendString(sb, "\n\nFor " + now + "\n");
		for (int i = 0; i < sett.periodEndDates.size(); i++) {
			appendString(sb, " \n" + sett.periodEndDates.get(i));
		}
	}

	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sett) {
		StringBuilder buff = new StringBuilder();

		// Lines are numbered 0 to 29. A line reads like "0: " followed by six digits and a
		// newline.
		for (int i = 0; i < 30; i++) {
			appendString(buff, i + ": " + randomDigits(6) + "\n");
		}
		PrintWriter out = response.getWriter();

		response.setContentType("text/plain");

		writeBuilder(out, buff);
	}

	@Override
	public String getServletInfo() {
		return "Bar code caller";
	}
}
