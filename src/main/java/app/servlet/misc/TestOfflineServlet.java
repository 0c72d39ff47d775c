/*
 * Returns an HTML fragment with a 20-row text area and a script defining logdata, which appends
 * each call's data to the area on a new line. When the page loads, the script checks whether the
 * browser offers fetch and logs a message if it does not. Nothing is read from the request or the
 * database.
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

@WebServlet(name = "test_offline", urlPatterns = { "/test_offline", "/test_offline.jsp" })
public class TestOfflineServlet extends AccountingReport {

	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sett) {
		StringBuilder buff = new StringBuilder();
		// In the Java literal, the double backslash puts the two characters backslash and n into
		// the script. JavaScript then turns these into a newline between log entries.
		appendString(buff, "<textarea id='logarea' rows='20' style='width:100%'></textarea>" + "<script> function logdata(data){" + "document.getElementById('logarea').value=document.getElementById('logarea').value+'\\n'+data;" + "}if(!('fetch' in window)) logdata('fetch not found');" + "</script>");

		PrintWriter out = response.getWriter();

		response.setContentType("text/html");

		writeBuilder(out, buff);
	}

	@Override
	public String getServletInfo() {
		return "Bar code caller";
	}
}
