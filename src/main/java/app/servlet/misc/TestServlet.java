/*
 * Writes the fixed text "Test Page" as an HTML response and reads nothing from the request,
 * session or database.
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

@WebServlet(name = "test", urlPatterns = { "/test", "/test.jsp" })
public class TestServlet extends BaseServlet {

	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sett) {
		StringBuilder buff = new StringBuilder();
		PrintWriter out = response.getWriter();

		response.setContentType("text/html");
		// The text goes straight to the writer rather than through buff, which is never appended
		// to.
		out.append("Test Page");

		writeBuilder(out, buff);
	}

	@Override
	public String getServletInfo() {
		return "Bar code caller";
	}
}
