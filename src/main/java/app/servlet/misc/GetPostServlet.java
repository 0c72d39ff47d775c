/*
 * Renders an HTML page that first shows, as an alert, the text getParamsText builds from the
 * current request, then a form posting back to the same URL. Submitting the form sends the ten
 * hidden inputs, so the alert on the next page reflects a POST instead of the initial GET.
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

@WebServlet(name = "get_post", urlPatterns = { "/get_post", "/get_post.jsp" })
public class GetPostServlet extends BaseServlet {

	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sett) {
		StringBuilder buff = new StringBuilder();
		PrintWriter out = response.getWriter();

		response.setContentType("text/html");
		appendAlert(buff, getParamsText(request));
		appendString(buff, "<form method='post'>");
		// Fields are named name_0 to name_9, each paired with label_0 to label_9 in the same
		// position.
		for (int i = 0; i < 10; i++) {
			appendHiddenInput(buff, sett, "name_" + i, "label_" + i);
		}
		appendString(buff, "<input type='submit' value='submit'/></form>");

		writeBuilder(out, buff);
	}

	@Override
	public String getServletInfo() {
		return "Bar code caller";
	}
}
