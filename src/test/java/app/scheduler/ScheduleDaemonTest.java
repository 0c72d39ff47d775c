/*
 * Runs one pass of ScheduleDaemon against the test database, with a local GreenMail SMTP server
 * receiving its mail. It checks the form-log trim and that one failing mail schedule does not keep
 * the next from being sent and stamped.
 */
package app.scheduler;

import app.PageHarness;
import app.mail.LocalMail;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.*;

class ScheduleDaemonTest extends PageHarness {
    @RegisterExtension
    static GreenMailExtension mail = LocalMail.server();

    @Test
    void runPurgesTheOldFormLog() {
        db.executeUpdate("delete from `formlog`");
        // One row is an hour old and one is current; after the run only the current one, Scriptid
        // 12, is left.
        db.executeUpdate("insert into `formlog` set `UserID`=1,`Scriptid`=11,`Code`=1,`LastUpdate`=NOW() - INTERVAL 1 HOUR");
        db.executeUpdate("insert into `formlog` set `UserID`=1,`Scriptid`=12,`Code`=2,`LastUpdate`=NOW()");

        new ScheduleDaemon(testProperties(), 20, false, "System.out").run();

        assertEquals("12", value("select group_concat(`Scriptid`) from `formlog`"));
    }

    @Test
    void aMailScheduleThatFailsDoesNotStopTheNextOne() throws Exception {
        db.executeUpdate("delete from `mailschedules`");
        LocalMail.pointAt(db, mail);
        db.executeUpdate("update `companypref` set `SMSScheduleEnabled`=1");
        try {
            // a custom query with no recipient column named
            db.executeUpdate("insert into `mailschedules` set `ID`=1,`Subject`='Offer',`Message`='Hello {Name}',`ToField`='',`CustomQuery`=TO_BASE64('select ''Ann'' as `Name`')");
            db.executeUpdate("insert into `mailschedules` set `ID`=2,`Subject`='Closing early',`Message`='We close at noon',`ToField`='bob@example.com'");

            new ScheduleDaemon(testProperties(), 20, false, "").run();

            assertTrue(mail.waitForIncomingEmail(5000, 1));
            assertEquals("Closing early", mail.getReceivedMessages()[0].getSubject());
            // Schedule 1 keeps a null DateTimeLastExecuted, so only ID 2 is listed.
            assertEquals("2", value("select group_concat(`ID`) from `mailschedules` where `DateTimeLastExecuted` is not null"));
        } finally {
            // Runs even when an assertion fails, restoring the mail settings and the schedule flag
            // and emptying the schedules so later tests send no mail.
            db.executeUpdate("update `companypref` set `MailEnabled`=0,`MailHost`='',`MailPort`=0,`MailUserName`='',`MailPassword`='',`SMSScheduleEnabled`=0");
            db.executeUpdate("delete from `mailschedules`");
        }
    }
}
