/*
 * Answers the version endpoints with one plain line built from the session's customer type,
 * version and build; for example, type X with version 3 and build 12 gives "X:3.12".
 */
package app.web;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

@WebServlet(name = "appversion", urlPatterns = {"/appversion", "/appversion.jsp"})
public class AppVersionServlet extends BaseServlet{

	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings session) {
		// The order is type, colon, version, dot, build. Nothing else is written, so a client
		// parsing this reply relies on exactly that layout.
		AppHelper.writeText(response.getWriter(),session.customerType+":"+session.version+"."+session.build);
		
	}
	

	@Override
	public String getServletInfo() {
		return "appversion Page for the applcation";
	}

}
