/*
 * Runs DailyReportsMailer against a GreenMail server from LocalMail and checks who receives mail
 * and what it holds. Gadget pages are resolved through the servlet context's registrations, so the
 * test's context maps one page name to StaffBirthDayDashboard, and newRequest builds every request
 * on that context. Each test sets companypref, dailyreport_gadg and users_cust rows, then posts a
 * one-day range of today in UTC. It counts the received messages and reads the HTML of the first
 * one, with the mailer's page output shown when an assertion fails.
 */
package reports;

import app.PageHarness;
import app.dashboard.StaffBirthDayDashboard;
import app.mail.LocalMail;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import jakarta.mail.internet.MimeMessage;
import jakarta.servlet.ServletRegistration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Every test points the mail settings at the same GreenMail extension, whose received messages are
 * what the assertions count.
 */
class DailyReportsMailerTest extends PageHarness {
    @RegisterExtension
    static GreenMailExtension mail = LocalMail.server();

    /** The container's registration of the gadget's page, which the mailer looks up by the page's name. */
    private final MockServletContext container = new MockServletContext() {
        @Override
        public Map<String, ? extends ServletRegistration> getServletRegistrations() {
            // Only getClassName answers, returning StaffBirthDayDashboard's class name. Every
            // other method on the proxy returns null.
            return Map.of("Dash_StaffBirthDay", (ServletRegistration) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{ServletRegistration.class}, (proxy, method, args) ->
                            method.getName().equals("getClassName") ? StaffBirthDayDashboard.class.getName() : null));
        }
    };

    @Override
    protected MockHttpServletRequest newRequest(String method) {
        // Builds each request on the context above, so the mailer sees the registration.
        return new MockHttpServletRequest(container, method, "/DailyReportsMailer.jsp");
    }

    @Test
    void eachSubscriberGetsTheGadgetsTheyChoseAndMayOpen() throws Exception {
        // Aims the mail settings held in the database at this GreenMail server.
        LocalMail.pointAt(db, mail);
        db.executeUpdate("update `companypref` set `MailDailyReportEnabled`=1");
        db.executeUpdate("replace into `dailyreport_gadg` set `ID`=1,`MID`='173',`Title`='Staff Birthdays',`XSLT`='',`Contentloader`='/Dash_StaffBirthDay.jsp'");
        // Gadget 2 needs MID 999, which the login below does not grant, so it must be left out
        // even though the user chose it.
        db.executeUpdate("replace into `dailyreport_gadg` set `ID`=2,`MID`='999',`Title`='Not Allowed',`XSLT`='',`Contentloader`='/Dash_StaffBirthDay.jsp'");
        db.executeUpdate("update `users_cust` set `DailyReportItems`='1,2' where `ID`=" + UID);
        db.executeUpdate("delete from `staff` where `ID`=9201");
        // Born 33 years ago today, so the birthday falls inside the one-day range the mailer is
        // given.
        db.executeUpdate("insert into `staff` set `ID`=9201,`LocationID`=1,`DeptID`=1,`FirstName`='Uche',`LastName`='Obi',`Status`=1,`DateOfBirth`='"
                + LocalDate.now(ZoneOffset.UTC).minusYears(33) + "'");
        login("191", "173");
        String day = LocalDate.now(ZoneOffset.UTC).toString();
        String page = render(new DailyReportsMailer(), "POST", "startDate", day, "stopDate", day);

        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(1, got.length, page);
        assertEquals("tess@example.com", got[0].getAllRecipients()[0].toString());
        assertTrue(got[0].getSubject().contains("Daily Reports from " + day), got[0].getSubject());
        String body = htmlOf(got[0].getContent());
        assertTrue(body.contains("Staff Birthdays") && body.contains("Uche Obi"), body);
        assertFalse(body.contains("Not Allowed"), body);
    }

    private static String htmlOf(Object content) throws Exception {
        // A multipart body is flattened by joining the text of each part and recursing into nested
        // multiparts. Content that is neither multipart nor a String adds nothing.
        if (content instanceof jakarta.mail.Multipart parts) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < parts.getCount(); i++) sb.append(htmlOf(parts.getBodyPart(i).getContent()));
            return sb.toString();
        }
        return content instanceof String text ? text : "";
    }

    @Test
    void nothingIsSentWhileDailyReportsAreOff() {
        LocalMail.pointAt(db, mail);
        db.executeUpdate("update `companypref` set `MailDailyReportEnabled`=0");
        login("191");
        String day = LocalDate.now(ZoneOffset.UTC).toString();
        String page = render(new DailyReportsMailer(), "POST", "startDate", day, "stopDate", day);
        assertEquals(0, mail.getReceivedMessages().length, page);
    }

    @Test
    void nothingIsSentWithoutALoginOrTheModule() {
        LocalMail.pointAt(db, mail);
        db.executeUpdate("update `companypref` set `MailDailyReportEnabled`=1");
        db.executeUpdate("replace into `dailyreport_gadg` set `ID`=1,`MID`='173',`Title`='Staff Birthdays',`XSLT`='',`Contentloader`='/Dash_StaffBirthDay.jsp'");
        db.executeUpdate("update `users_cust` set `DailyReportItems`='1' where `ID`=" + UID);
        // The user row gets both codes, but no login is made, so the post arrives without a
        // logged-in user.
        db.executeUpdate("update `users` set `Access`='0:191:173:' where `UID`=" + UID);
        String day = LocalDate.now(ZoneOffset.UTC).toString();
        String page = render(new DailyReportsMailer(), "POST", "startDate", day, "stopDate", day);
        assertEquals(0, mail.getReceivedMessages().length, page);
        assertFalse(page.contains("tess@example.com"), page);

        addUser(2, "191", "173"); // a subscriber, while the one logged in lacks the module
        db.executeUpdate("update `users_cust` set `DailyReportItems`='1' where `ID`=2");
        try {
            // The logged-in user has code 173 but not 191, so nothing may go out, not even to
            // subscribed user 2.
            login("173");
            page = render(new DailyReportsMailer(), "POST", "startDate", day, "stopDate", day);
            assertEquals(0, mail.getReceivedMessages().length, page);
        } finally {
            // Clears user 2's choice so that later tests do not mail that user.
            db.executeUpdate("update `users_cust` set `DailyReportItems`=NULL where `ID`=2");
        }
    }

    @Test
    void withoutADateThePageShowsItsDateForm() {
        login("191");
        String page = render(new DailyReportsMailer(), "GET");
        // A GET without dates must return the form with a startDate field and send nothing.
        assertTrue(page.contains("Daily Reports Mailer") && page.contains("name=\"startDate\""), page);
    }
}
