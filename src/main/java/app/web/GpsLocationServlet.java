/*
 * Accepts the caller's reported location and answers with a small JSON object holding the
 * session's geo id and city. The "ll" and "address" parameters reach the geo resolver only when
 * the web flag is set. The reply then reads back whatever the session holds, whether or not
 * resolution ran on this call.
 */
package app.web;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import lombok.SneakyThrows;

@WebServlet(name = "updateGPSLoc", urlPatterns = {"/updateGPSLoc", "/updateGPSLoc.jsp"})
public class GpsLocationServlet extends BaseServlet{

	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector,
			SessionSettings session) {
		AppHelper.checkSession(request, response, session, dbConnector, 3, false);
		
		String ll = AppHelper.getParamOrEmpty(request, "ll");//lon-lat
		String la = AppHelper.getParamOrEmpty(request, "address");
		String currency = AppHelper.getParam(request, "acur");
		if(session.appDebugMode) {
			System.out.println("Location:"+ll+"-"+currency+" "+la);
		}
		

		if(AppHelper.isWeb) {
			// The remote address is passed alongside the client-supplied coordinates and address
			// text.
			AppHelper.resolveGeoLocation(dbConnector, session, request.getRemoteAddr(), ll, la, null);
		}
		
		AppHelper.setJsonContentType(response);
		AppHelper.setNoCacheHeaders(response);
		PrintWriter out=response.getWriter();
		
		StringBuilder locs=new StringBuilder();
		locs.append("{ ");
			// Both fields are written as quoted strings. A null field object would appear as the
			// text null inside the quotes, because StringBuilder appends null that way.
			locs.append("\"geoid\":\"").append(session.geoLocationId).append("\" ");	
			locs.append(",\"address\":\"").append(session.addressCity).append("\" ");		
		locs.append("}");
		AppHelper.writeText(out, locs.toString());
	
	}

	@Override
	public String getServletInfo() {
		return "updateGPSLoc";
	}

}
