package app.mail;

import static org.junit.jupiter.api.Assertions.*;

import app.PageHarness;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import jakarta.mail.internet.MimeMessage;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import smsgateway.SmsGateway;
import app.scheduler.ScheduleDaemon;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.mock.web.MockPart;
import org.springframework.mock.web.MockServletContext;
import com.icegreen.greenmail.util.GreenMailUtil;

public class MailJobsTest extends PageHarness {
    @RegisterExtension
    static GreenMailExtension mail = LocalMail.server();

    private MockPart upload;

    @Override
    protected MockHttpServletRequest newRequest(String method) {
        if (upload == null) {
            return super.newRequest(method);
        }
        MockMultipartHttpServletRequest rq = new MockMultipartHttpServletRequest(context);
        rq.addPart(upload);
        upload = null;
        return rq;
    }

    @AfterEach
    void restoreSettings() {
        db.executeUpdate("update `companypref` set `MailEnabled`=0,`MailHost`='',`MailPort`=0,`MailUserName`='',`MailPassword`='',"
                + "`SMSEnabled`=0,`SMSAPIURL`='',`SMSSender`='',`SMSScheduleEnabled`=0");
    }

    @BeforeEach
    void emptyTables() {
        for (String t : new String[] {"message", "messagesent", "mailtemplate", "achievements", "notificationqueue", "smsschedules", "mailschedules"}) {
            db.executeUpdate("delete from `" + t + "`");
        }
    }

    @Test
    void composedMailReachesEachRecipientAndNeedsASubject() throws Exception {
        LocalMail.pointAt(db, mail);
        login("82");
        String page = render(new ComposeMailServlet(), "POST", "rpMode", "4", "To", "ann@example.com\nbob@example.com", "Subject", "Stock count",
                "body", "<p>Count on Friday</p>");
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(2, got.length, page);
        assertEquals("Stock count", got[0].getSubject());
        assertTrue(got[0].getContent().toString().contains("Count on Friday"));
        page = render(new ComposeMailServlet(), "POST", "rpMode", "4", "To", "ann@example.com", "Subject", "", "body", "x");
        assertTrue(page.contains("Either Subject or To not provided"), page);
        assertEquals(2, mail.getReceivedMessages().length);
    }

    @Test
    void memoGoesToEachInboxAndTheSentBox() throws Exception {
        Path res = Files.createTempDirectory("clientres");
        ac.appProperties.setProperty("ClientResPath", res.toString());
        addUser(2, "46");
        login("46");
        String page = render(new ComposeMemoServlet(), "POST", "rpMode", "4", "RID", "1,2", "Subject", "Fire drill", "body", "<p>At noon</p>");
        assertEquals("2", value("select count(*) from `message` where `Subject`='Fire drill'"), page);
        assertEquals("1,2", value("select `ReceiverIDS` from `messagesent` where `Subject`='Fire drill'"));
        assertTrue(Files.readString(res.resolve("ClientRes/" + value("select `Path` from `messagesent`"))).contains("At noon"));
        assertTrue(render(new ReceivedMemosServlet(), "GET", "rpMode", "1").contains("Fire drill"));
        assertTrue(render(new SentMemosServlet(), "GET", "rpMode", "1").contains("Fire drill"));
        String id = value("select `ID` from `message` where `ReceiverID`=1");
        assertTrue(render(new InboxDetailsServlet(), "GET", "ID", id).contains("At noon"));
        assertEquals("1", value("select `Status` from `message` where `ID`=" + id));
        page = render(new ComposeMemoServlet(), "POST", "rpMode", "4", "RID", "2", "Subject", "Empty", "body", "");
        assertTrue(page.contains("Message body not provided"), page);
    }

    @Test
    void forwardedMemoIsReadOnlyFromTheMemoFolder() throws Exception {
        Path res = Files.createTempDirectory("clientres");
        ac.appProperties.setProperty("ClientResPath", res.toString());
        Files.writeString(res.resolve("config.prop"), "DBAdmin=secret-admin");
        addUser(2, "46");
        login("46");
        render(new ComposeMemoServlet(), "POST", "rpMode", "4", "RID", "2", "Subject", "Fire drill", "body", "<p>At noon</p>");
        String forwarded = render(new ComposeMemoServlet(), "GET", "Path", value("select `Path` from `messagesent`"), "From", "1");
        assertTrue(forwarded.contains("&lt;p&gt;At noon&lt;/p&gt;</textarea>"), forwarded);
        String outside = render(new ComposeMemoServlet(), "GET", "Path", "....//config.prop", "From", "1");
        assertFalse(outside.contains("secret-admin"), outside);
    }

    @Test
    void templatesAreCreatedListedAndEdited() throws Exception {
        Path res = Files.createTempDirectory("clientres");
        Files.createDirectory(res.resolve("ClientRes"));
        ac.appProperties.setProperty("ClientResPath", res.toString());
        login("82");
        render(new MailTemplateCreateServlet(), "POST", "rpMode", "4", "Name", "Ann's welcome", "body", "<p>Hello [Name]</p>");
        render(new MailTemplateCreateServlet(), "POST", "rpMode", "4", "Name", "Reminder", "body", "<p>Due soon</p>");
        String page = render(new MailTemplateCreateServlet(), "POST", "rpMode", "4", "Name", "", "body", "<p>x</p>");
        assertTrue(page.contains("Either  Body, or Name not provided"), page);
        page = render(new MailTemplateViewServlet(), "GET", "rpMode", "1");
        assertTrue(page.contains("Ann&#39;s welcome") || page.contains("Ann's welcome"), page);
        assertTrue(page.contains("Reminder"), page);
        assertEquals("1", value("select count(*) from `mailtemplate` where `Name`='Ann''s welcome'"));
        String id = value("select `ID` from `mailtemplate` where `Name`='Reminder'");
        render(new MailTemplateEditServlet(), "POST", "rpMode", "4", "ID", id, "Name", "Reminder 2", "body", "<p>Due today</p>");
        assertEquals("Reminder 2", value("select `Name` from `mailtemplate` where `ID`=" + id));
        assertTrue(Files.readString(res.resolve("ClientRes/" + value("select `Path` from `mailtemplate` where `ID`=" + id))).contains("Due today"));
        LocalMail.pointAt(db, mail);
        login("82");
        page = render(new ComposeMailServlet(), "GET", "TID", id, "Subject", "Reminder 2");
        assertTrue(page.contains("&lt;p&gt;Due today&lt;/p&gt;</textarea>") && !page.contains("Hello [Name]"), page);
        assertTrue(render(new ComposeMailServlet(), "GET", "TID", "x").contains("name=\"body\"  ></textarea>"));
    }

    @Test
    void templateBodyIsStoredAsTyped() throws Exception {
        Path res = Files.createTempDirectory("clientres");
        Files.createDirectory(res.resolve("ClientRes"));
        ac.appProperties.setProperty("ClientResPath", res.toString());
        LocalMail.pointAt(db, mail);
        login("82");
        String fee = "<p>we'll add a 5% \"service\" fee</p>";
        render(new MailTemplateCreateServlet(), "POST", "rpMode", "4", "Name", "Fee", "body", fee);
        render(new MailTemplateCreateServlet(), "POST", "rpMode", "4", "Name", "Hours", "body", "<p>We're open</p>");
        String id = value("select `ID` from `mailtemplate` where `Name`='Hours'");
        render(new MailTemplateEditServlet(), "POST", "rpMode", "4", "ID", id, "Name", "Hours", "body", "<p>We're shut on Sunday</p>");
        assertEquals(fee, Files.readString(res.resolve("ClientRes/" + value("select `Path` from `mailtemplate` where `Name`='Fee'"))));
        assertEquals("<p>We're shut on Sunday</p>", Files.readString(res.resolve("ClientRes/" + value("select `Path` from `mailtemplate` where `ID`=" + id))));
        String page = render(new MailTemplateEditServlet(), "POST", "rpMode", "4", "ID", id, "Name", "Hours", "body", "");
        assertTrue(page.contains("Either  ID or Body or Name not provided"), page);
        page = render(new ComposeMailServlet(), "GET", "TID", id, "Subject", "Hours");
        assertTrue(page.contains("&lt;p&gt;We&#39;re shut on Sunday&lt;/p&gt;</textarea>"), page);
    }

    @Test
    void testMailCarriesTheWebRootsNotFoundPage() throws Exception {
        context = new MockServletContext("file:src/main/webapp");
        LocalMail.pointAt(db, mail);
        login("82");
        String page = render(new MailTestServlet(), "GET", "To", "ann@example.com,bob@example.com");
        assertTrue(page.contains("MAIL SENT SUCCESSFULLY"), page);
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(2, got.length);
        String whole = GreenMailUtil.getWholeMessage(got[1]);
        assertTrue(whole.contains("filename=404.html") && whole.contains("<title>404 Not Found</title>"), whole);
        assertTrue(render(new MailTestServlet(), "GET", "To", "").contains("could not be sent"));
        assertEquals(2, mail.getReceivedMessages().length);
    }

    @Test
    void noticesAndAchievementsAreRecordedAndListed() {
        login("46", "176", "177", "178");
        render(new QuickNoticeServlet(), "POST", "rpMode", "4", "RID", "1,2", "Message", "Lunch is served");
        assertEquals("2", value("select count(*) from `notificationqueue` where `Message` like '%Lunch is served'"));
        assertTrue(render(new QuickNoticeServlet(), "POST", "rpMode", "4", "RID", "1", "Message", "").contains("Either Message  or recievers not provided"));
        render(new AchievementRegServlet(), "POST", "rpMode", "4", "Date", "2026-12-01", "Achievements", "Closed 40 sales", "Challenges", "Stock-outs");
        render(new AchievementRegServlet(), "POST", "rpMode", "4", "Date", "2026-12-02", "Achievements", "Trained two clerks", "Challenges", "O'Brien's stock from Smith & Sons");
        String page = render(new AchievementRegServlet(), "POST", "rpMode", "4", "Date", "2026-12-03", "Achievements", "");
        assertTrue(page.contains("No Achievements Specified"), page);
        assertEquals("2", value("select count(*) from `achievements` where `UserID`=1"));
        page = render(new AchievementViewServlet(), "GET", "rpMode", "1", "startDate", "2026-11-01", "stopDate", "2026-12-31");
        assertTrue(page.contains("Closed 40 sales") && page.contains("Trained two clerks"), page);
        String id = value("select `ID` from `achievements` where `Achievements`='Stock-outs' or `Challenges`='Stock-outs'");
        render(new AchievementViewDetailsServlet(), "POST", "rpMode", "4", "ID", id, "save2", "1", "Comment", "Well done & thanks");
        assertTrue(value("select `Comments` from `achievements` where `ID`=" + id).contains("Well done"));
        page = render(new AchievementViewDetailsServlet(), "GET", "ID", id);
        assertTrue(page.contains("Commented:<br/>Well done &amp; thanks"), page);
        id = value("select `ID` from `achievements` where `Challenges`='O''Brien''s stock from Smith & Sons'");
        page = render(new AchievementViewDetailsServlet(), "GET", "ID", id);
        assertTrue(page.contains("O'Brien's stock from Smith & Sons"), page);
    }

    @Test
    void smsGoesThroughTheGatewayOrIsScheduled() throws Exception {
        SmsGateway gateway = new SmsGateway(0);
        try {
            db.executeUpdate("update `companypref` set `SMSEnabled`=1,`SMSSender`='ShopOne',`SMSScheduleEnabled`=1,`SMSAPIURL`='" + gateway.apiUrl() + "'");
            login("211", "212");
            render(new UserSmsServlet(), "POST", "rpMode", "4", "To", "08030000001,08030000002", "body", "Sale starts today");
            assertEquals(2, gateway.received().size());
            assertEquals("08030000002", gateway.received().get(1).get("mobile"));
            assertEquals("Sale starts today", gateway.received().get(0).get("message"));
            assertTrue(render(new UserSmsServlet(), "POST", "rpMode", "4", "To", "", "body", "x").contains("alert"));
            render(new UserSmsServlet(), "POST", "rpMode", "4", "To", "08030000003", "body", "Reminder", "scheduled", "1",
                    "ST_Description", "Weekly reminder", "ScheduleDateTime", "2026-12-20 09:00");
            assertEquals("08030000003", value("select `To` from `smsschedules` where `Description`='Weekly reminder'"));
            assertEquals(2, gateway.received().size());
            assertTrue(render(new ViewSchedulesServlet(), "GET").contains("Weekly reminder"));
        } finally {
            gateway.stop();
        }
    }

    @Test
    void mergedMailFillsEachRowIntoTheBody() throws Exception {
        LocalMail.pointAt(db, mail);
        login("82");
        byte[] csv = "Name,Email\nAnn,ann@example.com\nBob,bob@example.com\nCy,not-an-address\nDee\n".getBytes();
        upload = new MockPart("file_csv", "people.csv", csv);
        assertTrue(render(new MailMergeServlet(), "POST", "action", "1", "DataSourceOption", "1", "rowheader", "1").contains("not-an-address"));
        String page = render(new MailMergeServlet(), "POST", "action", "2", "DataSourceOption", "1", "To", "Email", "Subject", "", "body", "x");
        assertTrue(page.contains("Subject or To not provided"), page);
        upload = new MockPart("file_csv", "people.csv", csv);
        render(new MailMergeServlet(), "POST", "action", "1", "DataSourceOption", "1", "rowheader", "1");
        page = render(new MailMergeServlet(), "POST", "action", "2", "DataSourceOption", "1", "To", "Email", "Subject", "Offer", "body", "<p>Dear {Name}</p>");
        assertTrue(page.contains("not-an-address"), page);
        assertTrue(mail.waitForIncomingEmail(5000, 2));
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(2, got.length);
        String bodies = got[0].getContent().toString() + got[1].getContent();
        assertTrue(bodies.contains("Dear Ann") && bodies.contains("Dear Bob"), bodies);
    }

    @Test
    void mergedMailGoesToTheAddressesOfAHeaderWithAnApostrophe() throws Exception {
        LocalMail.pointAt(db, mail);
        login("82");
        upload = new MockPart("file_csv", "people.csv", "Name,Customer's Email\nAnn,ann@example.com\n".getBytes());
        String page = render(new MailMergeServlet(), "POST", "action", "1", "DataSourceOption", "1", "rowheader", "1");
        assertTrue(page.contains("<option value='Customer&#39;s_Email'>") && page.contains(".insertHTML('Customer\\u0027s_Email')\"><td>"), page);
        page = render(new MailMergeServlet(), "POST", "action", "2", "DataSourceOption", "1", "To", "Customer's_Email", "Subject", "Offer", "body", "<p>Dear {Name}</p>");
        assertTrue(mail.waitForIncomingEmail(5000, 1), page);
        assertTrue(mail.getReceivedMessages()[0].getContent().toString().contains("Dear Ann"));
    }

    @Test
    void scheduledMergeIsStoredAndListed() throws Exception {
        LocalMail.pointAt(db, mail);
        db.executeUpdate("update `companypref` set `SMSScheduleEnabled`=1");
        login("82");
        render(new MailMergeServlet(), "POST", "action", "1", "DataSourceOption", "0", "ModulePath", "Cust_View", "Description", "Customers");
        String now = value("select date_format(UTC_TIMESTAMP() - interval 1 minute,'%Y-%m-%d %H:%i')");
        MockHttpServletRequest rq = request("POST", "action", "2", "DataSourceOption", "0", "To", "Email", "Subject", "Season offer",
                "body", "<p>Dear {FirstName}, we close at noon</p>", "scheduled", "1", "ST_Description", "December offer", "ScheduleDateTime", now);
        rq.setAttribute("CoreSQL", "select 'Ann' as `FirstName`,'ann@example.com' as `Email` union select 'Bob','bob@example.com' union select 'Cy','not-an-address'");
        render(new MailMergeServlet(), rq);
        assertEquals("<p>Dear {FirstName}, we close at noon</p>", value("select `Message` from `mailschedules` where `Description` like 'December offer%'"));
        assertEquals(now + ":00", value("select `ScheduleDateTime` from `mailschedules`"));
        assertTrue(render(new MailSchedulesViewServlet(), "GET").contains("December offer"));
        new ScheduleDaemon(testProperties(), 20, false, "").run();
        assertTrue(mail.waitForIncomingEmail(5000, 2));
        MimeMessage[] got = mail.getReceivedMessages();
        String bodies = got[0].getContent().toString() + got[1].getContent();
        assertTrue(got.length == 2 && bodies.contains("<p>Dear Ann, we close at noon</p>") && bodies.contains("<p>Dear Bob, we close at noon</p>"), bodies);
        String id = value("select `ID` from `mailschedules`");
        render(new MailSchedulesViewServlet(), "GET", "del", "1", "ID", id);
        assertEquals("0", value("select count(*) from `mailschedules`"));
    }

    @Test
    void mergedSmsFieldNamesFromTheCsvHeaderAreEscaped() throws Exception {
        SmsGateway gateway = new SmsGateway(0);
        try {
            db.executeUpdate("update `companypref` set `SMSEnabled`=1,`SMSSender`='ShopOne',`SMSAPIURL`='" + gateway.apiUrl() + "'");
            login("212");
            upload = new MockPart("file_csv", "people.csv", "Mobile,O'Neil & Sons\n08030000001,Ann\n".getBytes());
            String page = render(new UserSmsMergedServlet(), "POST", "action", "1", "DataSourceOption", "1", "rowheader", "1");
            assertTrue(page.contains("<option value='O&#39;Neil_&amp;_Sons'>O&#39;Neil_&amp;_Sons</option>"), page);
            assertTrue(page.contains("title=\"insert field: O&#39;Neil_&amp;_Sons into the message\" onclick=\"pU.ps.")
                    && page.contains(".insertHTML('O\\u0027Neil_&amp;_Sons')\"><td>O&#39;Neil_&amp;_Sons</td>"), page);
        } finally {
            gateway.stop();
        }
    }

    @Test
    void mergedSmsGoesToTheNumbersOfAHeaderWithAnApostrophe() throws Exception {
        SmsGateway gateway = new SmsGateway(0);
        try {
            db.executeUpdate("update `companypref` set `SMSEnabled`=1,`SMSSender`='ShopOne',`SMSAPIURL`='" + gateway.apiUrl() + "'");
            login("212");
            upload = new MockPart("file_csv", "people.csv", "Name,Customer's Mobile\nAnn,08030000001\n".getBytes());
            render(new UserSmsMergedServlet(), "POST", "action", "1", "DataSourceOption", "1", "rowheader", "1");
            String page = render(new UserSmsMergedServlet(), "POST", "action", "2", "DataSourceOption", "1", "ToField", "Customer's_Mobile", "body", "Hi {Name}");
            for (int i = 0; i < 50 && gateway.received().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(1, gateway.received().size(), page);
            assertEquals("Hi Ann", gateway.received().get(0).get("message"));
        } finally {
            gateway.stop();
        }
    }

    @Test
    void mergedSmsFillsEachRowIntoTheMessage() throws Exception {
        SmsGateway gateway = new SmsGateway(0);
        try {
            db.executeUpdate("update `companypref` set `SMSEnabled`=1,`SMSSender`='ShopOne',`SMSAPIURL`='" + gateway.apiUrl() + "'");
            login("212");
            upload = new MockPart("file_csv", "people.csv", "Name,Mobile\nAnn,08030000001\nDee\nBob,08030000002\nCy,12\n".getBytes());
            render(new UserSmsMergedServlet(), "POST", "action", "1", "DataSourceOption", "1", "rowheader", "1");
            String page = render(new UserSmsMergedServlet(), "POST", "action", "2", "DataSourceOption", "1", "ToField", "Mobile", "body", "");
            assertTrue(page.contains("Message Body not provided"), page);
            page = render(new UserSmsMergedServlet(), "POST", "action", "2", "DataSourceOption", "1", "ToField", "Mobile", "body", "Hi {Name}");
            assertTrue(page.contains("12 is an invalid number"), page);
            for (int i = 0; i < 50 && gateway.received().size() < 2; i++) {
                Thread.sleep(100);
            }
            assertEquals(2, gateway.received().size());
            assertEquals("Hi Bob", gateway.received().stream().filter(m -> m.get("mobile").equals("08030000002")).findFirst().get().get("message"));
        } finally {
            gateway.stop();
        }
    }
}
