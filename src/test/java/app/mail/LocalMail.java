package app.mail;

import app.db.DbConnector;
import app.web2.HtmlPageBase;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.servlet.ServletContext;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Mail for any part's tests: a GreenMail SMTP server on this machine, and the company's mail
 * settings pointed at it. Use: {@code @RegisterExtension static GreenMailExtension mail = LocalMail.server();}
 * then {@code LocalMail.pointAt(db, mail)} before {@code login(...)}.
 */
public final class LocalMail {
    public static final String USER = "office@example.com";
    public static final String PASSWORD = "mail-secret";

    private LocalMail() {
    }

    public static GreenMailExtension server() {
        return new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort()).withConfiguration(GreenMailConfiguration.aConfig().withUser(USER, PASSWORD));
    }

    public static void pointAt(DbConnector db, GreenMailExtension mail) {
        db.executeUpdate("update `companypref` set `MailEnabled`=1,`MailProvider`=0,`MailHost`='127.0.0.1',`MailPort`=" + mail.getSmtp().getPort()
                + ",`MailUseSSL`=0,`MailUserName`='" + USER + "',`MailPassword`='" + PASSWORD + "'");
    }

    /**
     * Holds the work pages hand to the background (runLater, runDelayed) in the returned list
     * instead of running it, so a test runs it when it likes; {@link #releaseBackground} ends this.
     */
    private static List<Runnable> holdBackground() {
        List<Runnable> held = new ArrayList<>();
        HtmlPageBase.executor = new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
                held.add(task);
                return null;
            }

            @Override
            public void execute(Runnable task) {
                held.add(task);
            }
        };
        return held;
    }

    private static void releaseBackground() {
        HtmlPageBase.executor.shutdownNow();
        HtmlPageBase.executor = null;
    }

    /**
     * The one mail a page sends after its request: runs {@code page} (set-up, then a page given a
     * request, which it returns) with the background held, closes that request, runs the held work,
     * checks exactly one mail went out and returns its body; then releases the background and
     * switches mail off.
     */
    public static String mailAfterRequest(GreenMailExtension mail, DbConnector db, Callable<MockHttpServletRequest> page) throws Exception {
        List<Runnable> later = holdBackground();
        try {
            page.call().close(); // the request is finished; its mail goes out later
            later.forEach(Runnable::run);
            assertEquals(1, mail.getReceivedMessages().length);
            return mail.getReceivedMessages()[0].getContent().toString();
        } finally {
            releaseBackground();
            db.executeUpdate("update `companypref` set `MailEnabled`=0");
        }
    }

    /**
     * A request that, once closed (the server has finished it and may hand it to another
     * request), answers no more about its address, paths or servlet context.
     */
    public static MockHttpServletRequest finishingRequest(MockServletContext context, String method) {
        return new MockHttpServletRequest(context, method, "/page.jsp") {
            @Override
            public String getScheme() {
                checkActive();
                return super.getScheme();
            }

            @Override
            public String getServerName() {
                checkActive();
                return super.getServerName();
            }

            @Override
            public int getServerPort() {
                checkActive();
                return super.getServerPort();
            }

            @Override
            public String getContextPath() {
                checkActive();
                return super.getContextPath();
            }

            @Override
            public String getServletPath() {
                checkActive();
                return super.getServletPath();
            }

            @Override
            public StringBuffer getRequestURL() {
                checkActive();
                return super.getRequestURL();
            }

            @Override
            public String getQueryString() {
                checkActive();
                return super.getQueryString();
            }

            @Override
            public ServletContext getServletContext() {
                checkActive();
                return super.getServletContext();
            }
        };
    }
}
