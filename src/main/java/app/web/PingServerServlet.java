/*
 * Answers a ping with uncached plain text: the CSRF token as name=value when the session check
 * passes, otherwise 1.
 */
package app.web;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import static app.web2.AppHelper.*;
import lombok.SneakyThrows;

@WebServlet(name = "pingserver", urlPatterns = {"/pingserver"})
public class PingServerServlet extends BaseServlet {
    // Overridden with an empty body, so pings do no post-processing.
    @Override
    public void postProcess(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {

    }

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        String out = "1";
        try {
            // Any exception from the check, a rejected session included, is swallowed and leaves
            // the reply as 1.
            checkSession(request, response, session, db, 5, false);
            out = session.csrfTokenName + '=' + session.csrfTokenValue;
        } catch (Exception ex) {
        }
        AppHelper.setPlainTextContentType(response);
        AppHelper.setNoCacheHeaders(response);
        response.getWriter().write(out);
    }

}
