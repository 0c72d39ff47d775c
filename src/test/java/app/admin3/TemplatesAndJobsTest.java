/*
 * Covers several admin pages that share no cleanup: resetting another user's password,
 * announcements, the print stylesheet, print templates, the basic configuration form and the print
 * script editor. Each test that changes shared state restores it itself. The password test removes
 * its extra user, the configuration test copies the settings row aside and puts it back, and the
 * file tests point ClientResPath at a JUnit temporary folder. The tests check rows read back from
 * the database, files written under that folder, and the escaped text the pages render.
 */
package app.admin3;

import app.PageHarness;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * PASSWORD and UID name the fixture user's login, both provided by PageHarness.
 */
class TemplatesAndJobsTest extends PageHarness {

    @Test
    void adminResetsAUsersPassword() {
        // Adds a second user to act on.
        addUser(2, "1");
        login("34");
        String done = render(new UserPasswordResetServlet(), "POST", "rpMode", "5", "ID", "2", "Pword", "Fresh#Pass9");
        assertTrue(done.contains("Changed"), done);
        // The check recomputes sha2-256 over sha1(sha1(password)) joined with that user's Sa
        // column, and the comparison yields "1" when the stored hash matches.
        assertEquals("1", value("select `Password`=sha2(concat(sha1(sha1('Fresh#Pass9')),`Sa`),256) from `users_pw` where `UID`=2"));
        // An empty password is refused.
        String none = render(new UserPasswordResetServlet(), "POST", "rpMode", "5", "ID", "2", "Pword", "");
        assertTrue(none.contains("Password  not provided"), none);
        // The logged-in fixture user's password still matches PASSWORD.
        assertEquals("1", value("select `Password`=sha2(concat(sha1(sha1('" + PASSWORD + "')),`Sa`),256) from `users_pw` where `UID`=" + UID));
        // The extra user is removed and the counter reset so later tests can add UID 2 again.
        db.executeUpdate("delete from `users` where `UID`=2");
        db.executeUpdate("alter table `users` auto_increment=1");
    }

    @Test
    void announcementsAndPrintStyles(@TempDir Path dir) throws Exception {
        login("498", "50", "35");
        // Announcements are emptied so the subjects and the list below are only those saved here.
        db.executeUpdate("delete from `userannouncements`");
        // ID 0 creates a new announcement.
        render(new ImageJob(), "POST", "rpMode", "5", "ID", "0", "ShowFrom", "2026-01-01", "ShowTo", "2026-01-31", "Subject", "Stock count", "Body", "Friday");
        render(new ImageJob(), "POST", "rpMode", "5", "ID", "0", "ShowFrom", "2026-02-01", "ShowTo", "2026-02-28", "Subject", "Holiday", "Body", "Monday");
        String id = value("select `ID` from `userannouncements` where `Subject`='Holiday'");
        // Posting with an existing ID updates that row, which changes its body from Monday to
        // Tuesday.
        render(new ImageJob(), "POST", "rpMode", "5", "ID", id, "ShowFrom", "2026-02-01", "ShowTo", "2026-02-28", "Subject", "Holiday", "Body", "Tuesday");
        assertEquals("Tuesday", value("select `Body` from `userannouncements` where `ID`=" + id));
        String list = render(new FileCollector(), "GET");
        assertTrue(list.contains("Stock count") && list.contains("Tuesday"), list);

        // Files go under the temporary folder, and the ClientRes folder is made first so print.css
        // has a place to be written.
        ac.appProperties.setProperty("ClientResPath", dir.toString());
        Files.createDirectories(dir.resolve("ClientRes"));
        render(new FileCollectorFiltered(), "POST", "rpMode", "5", "PrintCSS", "td{font-size:9pt}");
        assertEquals("td{font-size:9pt}", Files.readString(dir.resolve("ClientRes/print.css")));
        // The page then shows the saved stylesheet back.
        assertTrue(render(new FileCollectorFiltered(), "GET").contains("td{font-size:9pt}"));

        Files.createDirectories(dir.resolve("ClientRes/PrintTemplates"));
        String saved = render(new PrintTemplateEditor(), "POST", "savexslt", "1", "filename", "Receipt.xsl", "content", "<xsl:stylesheet/>");
        assertTrue(saved.contains("Print Page Template Saved"), saved);
        assertEquals("<xsl:stylesheet/>", Files.readString(dir.resolve("ClientRes/PrintTemplates/Receipt.xsl")));
        // a name reaching out of the templates folder is written inside it
        render(new PrintTemplateEditor(), "POST", "savexslt", "1", "filename", "../Invoice.xsl", "content", "x");
        // Invoice.xsl exists in the templates folder and not in its parent.
        assertTrue(Files.exists(dir.resolve("ClientRes/PrintTemplates/Invoice.xsl")) && !Files.exists(dir.resolve("ClientRes/Invoice.xsl")));
    }

    @Test
    void announcementWithQuotesIsStoredAndOpenedAsTyped() {
        login("498", "35");
        db.executeUpdate("delete from `userannouncements`");
        render(new ImageJob(), "POST", "rpMode", "5", "ID", "0", "ShowFrom", "2026-01-01", "ShowTo", "2026-01-31",
                "Subject", "Tom's \"big\" count", "Body", "Bring <b>pens</b> & \"tags\"");
        String id = value("select `ID` from `userannouncements`");
        assertEquals("Tom's \"big\" count", value("select `Subject` from `userannouncements` where `ID`=" + id));
        // A GET with the ID opens the announcement's form.
        String form = render(new ImageJob(), "GET", "ID", id);
        // The subject's quotes are escaped inside the value attribute, and the body's tags,
        // ampersand and quotes are escaped inside the textarea.
        assertTrue(form.contains("value=\"Tom&#39;s &quot;big&quot; count\"") && form.contains(">Bring &lt;b&gt;pens&lt;/b&gt; &amp; &quot;tags&quot;</textarea>"), form);
    }

    @Test
    void basicConfigurationSavesTheSettings() {
        login("179");
        // The settings row is copied to a temporary table so the finally block can restore it and
        // drop the copy, even when an assertion fails.
        db.executeUpdate("create temporary table `kept_pref` select * from `companypref` where `ConfigID`=1");
        try {
            render(new MailJob(), "POST", "submited", "1", "MultiOfficeLocation", "0", "MultiCurrency", "1", "AccrualAccounting", "0",
                    "RenderServices", "1", "UseRawMaterials", "0", "BuySellProducts", "1", "ProduceProducts", "0", "UseProductAsMaterial", "0",
                    "TZone1", "+", "TZone2", "01", "TZone3", "00", "TaxEnabled", "0", "VatRate", "7.5", "DateFormart", "dd/MM/yyyy");
            // The three time zone parts "+", "01" and "00" are stored as "+01:00". With TaxEnabled
            // 0 the rate rounds to 0 rather than the posted 7.5, and VatInclusive reads 1 although
            // the form sends none.
            assertEquals("+01:00|dd/MM/yyyy|1|0|1", value("select concat_ws('|',`TZone`,`DateFormart`,`MultiCurrency`,round(`VatRate`),`VatInclusive`)"
                    + " from `companypref` where `ConfigID`=1"));
        } finally {
            db.executeUpdate("replace into `companypref` select * from `kept_pref`");
            db.executeUpdate("drop temporary table `kept_pref`");
        }
    }

    @Test
    void printScriptEditorShowsTheScriptAsWritten(@TempDir Path dir) throws Exception {
        login("50");
        ac.appProperties.setProperty("ClientResPath", dir.toString());
        Files.createDirectories(dir.resolve("ClientRes"));
        // The script contains < and && so the editor must escape both.
        Files.writeString(dir.resolve("ClientRes/print.js"), "if(rows<max && ok){}");
        String page = render(new FileCollectorSorted(), "GET");
        // The editor shows the script as text, with each special character turned into its entity.
        assertTrue(page.contains("if(rows&lt;max &amp;&amp; ok){}"), page);
    }
}
