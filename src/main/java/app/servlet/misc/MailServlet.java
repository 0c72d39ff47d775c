/*
 * Sends one fixed test mail through sendMailLogged and reports the outcome as plain text with
 * no-cache headers. The recipient is a fixed address unless the request has a non-blank "to"
 * parameter. Any exception, including one from checkSession, is written into the page with its
 * stack trace instead of escaping the method.
 */
package app.servlet.misc;

import static app.web2.AppHelper.*;
import app.session.SessionSettings;

import app.web2.BaseServlet;

import app.db.DbConnector;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import lombok.SneakyThrows;

@WebServlet(name = "mail", urlPatterns = { "/mail", "/mail.jsp" })
public class MailServlet extends BaseServlet {

	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sett) {
		StringBuilder buff = new StringBuilder();

		try {
			// Called inside the try, so a failed session check becomes text in the response body
			// rather than stopping it.
			checkSession(request, response, sett, db, 5, false);
			appendString(buff, "About to trigger mailer");
			String recipient = "test.recipient@mail.example";
			String recipientInput = getParam(request, "to");
			if (isNotBlank(recipientInput)) {
				recipient = recipientInput;
			}
			String topic = "Test Mail With Custom Mail Server";
			String body = "Hello this mail is from custom mail sever;";

			// buff is also handed to sendMailLogged, so anything it appends comes before the
			// success or error line written here.
			if (!sendMailLogged(db, sett, 0, recipient, topic, body, null, true, true, buff)) {
				appendString(buff, "Error Sending Mail! Please ensure your Internet Connection or Mail Server is reachable and  Mail Login Credentials valid" + topic + "\n" + "" + body + "\n");
			} else {
				appendString(buff, "Mail Went Successfully");
			}

		} catch (Exception e) {
			appendString(buff, e.getMessage());
			printStackToBuilder(e, buff);
		}

		// Headers are set after the try, so the same text/plain, uncached response goes out
		// whether mailing succeeded, failed or threw.
		PrintWriter out = response.getWriter();
		setPlainTextContentType(response);
		setNoCacheHeaders(response);
		writeBuilder(out, buff);
	}

	@Override
	public String getServletInfo() {
		return "Bar code caller";
	}
}
