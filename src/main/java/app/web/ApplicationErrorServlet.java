/*
 * Writes a fixed error heading followed by the message stored under the "ErrorMsg" context
 * attribute. It uses the request-level handleRequest hook, so no database connector or session is
 * passed in.
 */
package app.web;

import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

@WebServlet(name = "ApplicationError", urlPatterns = {"/ApplicationError", "/ApplicationError.jsp"})
public class ApplicationErrorServlet extends BaseServlet{

	@Override
	@SneakyThrows
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) {
		// The message is read from the shared servlet context rather than the request, so every
		// caller sees the same stored value. A missing attribute is concatenated as the text
		// "null".
		AppHelper.writeText(response.getWriter(),"<h3 class=\" name underline\">APPLICATION ERROR</h3><br/>" +getContext().getAttribute("ErrorMsg"));
		
	}

	@Override
	public String getServletInfo() {
		return "About Page for the applcation";
	}

}
