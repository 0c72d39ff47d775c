/*
 * Boots SchedulerListener on a bare MockServletContext and then serves two pages through
 * BaseServlet subclasses that share that context. get() initialises each servlet with that context
 * before calling service, so each page sees whatever the listener stored there.
 */
package app.web2;

import app.scheduler.SchedulerListener;
import app.web.ApplicationErrorServlet;
import app.web.HomeServlet;
import jakarta.servlet.ServletContextEvent;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import static org.junit.jupiter.api.Assertions.*;

/** Started without the Software Manager, a page behind BaseServlet answers with the licence message. */
class LicenceGateTest {

    private static String get(BaseServlet servlet, MockServletContext ctx, String path) throws Exception {
        servlet.init(new MockServletConfig(ctx));
        MockHttpServletResponse rs = new MockHttpServletResponse();
        servlet.service(new MockHttpServletRequest(ctx, "GET", path), rs);
        return rs.getContentAsString();
    }

    @Test
    void pagesShowTheLicenceMessage() throws Exception {
        MockServletContext ctx = new MockServletContext();
        SchedulerListener listener = new SchedulerListener();
        listener.contextInitialized(new ServletContextEvent(ctx));
        try {
            // The listener leaves activated set to false; this is checked first so that a wrong
            // page below is not blamed on the servlets.
            assertEquals(false, ctx.getAttribute("activated"));
            String home = get(new HomeServlet(), ctx, "/home.jsp");
            // Instead of its own content, the home page embeds the error page in an iframe.
            assertTrue(home.contains("<iframe src=\"ApplicationError\""), home);
            String error = get(new ApplicationErrorServlet(), ctx, "/ApplicationError");
            assertTrue(error.contains("APPLICATION ERROR"), error);
            assertTrue(error.contains("Software Manager Not Running"), error);
        } finally {
            // Runs in finally so the listener is shut down even when an assertion fails.
            listener.contextDestroyed(new ServletContextEvent(ctx));
        }
    }
}
