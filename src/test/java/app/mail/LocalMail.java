package app.mail;

import app.db.DbConnector;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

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
        // A dynamic port avoids clashing with a fixed SMTP port. The port is known only once the
        // server runs.
        return new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort()).withConfiguration(GreenMailConfiguration.aConfig().withUser(USER, PASSWORD));
    }

    public static void pointAt(DbConnector db, GreenMailExtension mail) {
        // Call this inside a test, after the server has started, since its port is read here. SSL
        // stays off for the plain SMTP test server.
        db.executeUpdate("update `companypref` set `MailEnabled`=1,`MailProvider`=0,`MailHost`='127.0.0.1',`MailPort`=" + mail.getSmtp().getPort()
                + ",`MailUseSSL`=0,`MailUserName`='" + USER + "',`MailPassword`='" + PASSWORD + "'");
    }
}
