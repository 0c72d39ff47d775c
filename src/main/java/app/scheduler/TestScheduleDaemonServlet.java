/*
 * Runs one ScheduleDaemon pass synchronously on the request thread, with the same 20-minute
 * interval value the listener uses, and discards any exception it throws. It then returns plain
 * text with no-cache headers reading the log prefix plus " TestScheduleSMSDaemon Finished",
 * whether the pass succeeded or failed.
 */
package app.scheduler;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

@WebServlet(name = "TestScheduleSMSDaemon", urlPatterns = { "/TestScheduleSMSDaemon" })
public class TestScheduleDaemonServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector connector,
            SessionSettings settings) {
        String logPrefix = AppHelper.getLogPrefix() + " TestScheduleSMSDaemon";
        try {
            int timeinetrvalInMinutes = 20;
            // Unlike the listener, the log path is resolved from settings.webappPath instead of
            // the servlet context.
            new ScheduleDaemon(settings.appProperties, timeinetrvalInMinutes, AppHelper.isWeb,
                    AppHelper.resolveLogPath(settings.webappPath, "System.out")).run();
        } catch (Exception exception) {
        }
        String logMessage = logPrefix + " Finished";
        AppHelper.setPlainTextContentType(response);
        AppHelper.setNoCacheHeaders(response);
        response.getWriter().write(logMessage);
    }
}
