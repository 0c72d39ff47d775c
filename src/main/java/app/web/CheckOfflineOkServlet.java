/*
 * Builds a small HTML page for testing offline printing. It shows the session's device description
 * as a heading, two links that call pU test functions for the invoice and receipt test pages, and
 * a console_log text area. It then inlines res/js/testofflne.js inside a script element.
 * Everything is collected in one StringBuilder and written at the end.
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

/**
 * Renders the offline print test page for the current device.
 */
@WebServlet(name = "checkofflineok", urlPatterns = {"/checkofflineok","/checkofflineok.jsp"})
public class CheckOfflineOkServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sess) {
        AppHelper.checkSession(request, response, sess, db);

        AppHelper.setHtmlContentType(response);
        AppHelper.setNoCacheHeaders(response);
        StringBuilder sb = new StringBuilder();
        
        // deviceInfo is the value stored by the preview-browser registration in this package, with
        // commas and colons in the serial replaced by underscores.
        AppHelper.appendHtml(sb, "<h3>"+sess.deviceInfo+"</h3>");

        AppHelper.appendHtml(sb, "<div ><a onclick='pU.testLoadPrintPopManual2();'>Open Offline Invoice Print-Test-Page</a><br/><a onclick='pU.testLoadPrintPopManual();'>Open Offline Receipt Print-Test-Page</a></div>");
        AppHelper.appendHtml(sb, "<textarea rows=\"20\" id=\"console_log\" class=\"messageview\" style=\"background-color:#fff; width:98%;\"></textarea>");


        AppHelper.appendHtml(sb, "<script>");
        AppHelper.appendScriptFile(sb, "res/js/testofflne.js", true, sess.webappPath);
        AppHelper.appendHtml(sb, "</script>");
        
        AppHelper.writeBuilder(response.getWriter(),sb);
    }

    @Override
    public String getServletInfo() {
        return "checkofflineok";
    }
}
