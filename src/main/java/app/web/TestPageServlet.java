/*
 * Prints the session's stored coordinates and city as two lines of uncached plain text, with no
 * session check beforehand.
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

@WebServlet(name = "testpage", urlPatterns = {"/testpage", "/testpage.jsp"})
public class TestPageServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // Content type and cache headers are set before getWriter is called, so the writer uses
        // the plain-text type.
        AppHelper.setPlainTextContentType(response);
        AppHelper.setNoCacheHeaders(response);
        PrintWriter out = response.getWriter();
        AppHelper.printString(out, "Lat/Lon: " + session.geoCoordinates + "\n");
        AppHelper.printString(out, "Area: " + session.addressCity + "\n");
    }

    @Override
    public String getServletInfo() {
        return "testpage";
    }

}
