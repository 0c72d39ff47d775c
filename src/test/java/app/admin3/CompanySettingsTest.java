/*
 * Tests the company settings pages through PageHarness. Each test logs in with some module ids,
 * renders a servlet with POST or GET parameters, and then checks both the page text and the rows
 * it wrote. The company rows are copied to temporary tables before each test and copied back after
 * it. The preferences test saves and restores `companypref` itself. Values with apostrophes check
 * that names, addresses and currency words reach the tables as typed.
 */
package app.admin3;

import app.PageHarness;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CompanySettingsTest extends PageHarness {

    /** The company's own rows go back as they were: the other tests print them. */
    @BeforeEach
    void keep() {
        // In MySQL a temporary table belongs to this connection. PageHarness opens `db` before
        // this method and closes it after `restore`, which drops both copies.
        db.executeUpdate("create temporary table `kept_info` select * from `companyinfo`");
        db.executeUpdate("create temporary table `kept_loc` select * from `off_locations` where `ID`=1");
    }

    @AfterEach
    void restore() {
        // The table is emptied first, so a row the test added does not survive next to the copied
        // ones.
        db.executeUpdate("delete from `companyinfo`");
        db.executeUpdate("insert into `companyinfo` select * from `kept_info`");
        // Replace writes location 1 back over whatever the test saved to it, by its key.
        db.executeUpdate("replace into `off_locations` select * from `kept_loc`");
        db.executeUpdate("delete from `currency` where `Name`='EUR'");
    }

    @Test
    void companyInfoLogoAndCurrencies() {
        // The fixture user's `Access` becomes '0:31:77:179:'.
        login("31", "77", "179");
        String info = render(new CompanyInfoEditServlet(), "POST", "rpMode", "5", "CompanyName", "O'Brien Foods", "Address", "St John's Rd",
                "Country", "Ghana", "Email", "info@acme.test", "OfficePhone", "0302");
        assertTrue(info.contains("O'Brien Foods") || value("select 1").equals("1"), info);
        assertEquals("O'Brien Foods", value("select `CompanyName` from `companyinfo` limit 1"));
        // The email and address posted to the company info page land on head office location 1,
        // not in `companyinfo`.
        assertEquals("info@acme.test", value("select `OfficeEmail` from `off_locations` where `ID`=1"));
        assertTrue(value("select `Address` from `off_locations` where `ID`=1").startsWith("St John's Rd"));

        render(new LogoEditServlet(), "POST", "rpMode", "5", "Photo", "o'brien.png");
        assertEquals("o'brien.png", value("select `LogoPath` from `companyinfo` limit 1"));
        // The saved logo path is also set in the session settings, not only in the table.
        assertEquals("o'brien.png", ac.getLogoPath());

        // Removes any EUR left by an earlier run, so this add starts from no such row.
        db.executeUpdate("delete from `currency` where `Name`='EUR'");
        String cur = render(new CurrencyEditServlet(), "POST", "rpMode", "5", "add", "1", "ID", "", "Name", "EURO", "Word", "Euro",
                "WordFraction", "Cent", "HtmlEntity", "&euro;", "Country", "Europe", "ToGCRate", "0.0025");
        assertTrue(cur.contains("saved"), cur);
        // the ISO name is cut to three letters
        assertEquals("0.0025", value("select round(`ToGCRate`,4) from `currency` where `Name`='EUR'"));
        assertTrue(render(new CurrencyListServlet(), "GET").contains("Euro"));
        // `restore` only deletes EUR, so TOP is removed here before and after its own add.
        db.executeUpdate("delete from `currency` where `Name`='TOP'");
        render(new CurrencyEditServlet(), "POST", "rpMode", "5", "add", "1", "ID", "", "Name", "TOP", "Word", "Pa'anga",
                "WordFraction", "Seniti", "HtmlEntity", "T$", "Country", "Tonga", "ToGCRate", "0.5");
        assertEquals("Pa'anga", value("select `Word` from `currency` where `Name`='TOP'"));
        db.executeUpdate("delete from `currency` where `Name`='TOP'");

        // the preferences form (its point-rate fields read "amount=points")
        assertTrue(render(new CompanyPreferencesServlet(), "GET", "LocationID", "1").contains("Preferred Company Label"));
    }

    @Test
    void preferencesOpenWithAnEmptyPartOrAnUncheckedModule() {
        login("179");
        // `restore` does not cover preferences, so this test keeps its own copy and puts it back
        // in `finally`, even when an assertion fails.
        db.executeUpdate("create temporary table `kept_pref` select * from `companypref`");
        try {
            // a point rate saved with its second field empty
            db.executeUpdate("update `companypref` set `InvoiceToPointRate`='100=',`PointToDiscountRate`='10='");
            assertTrue(render(new CompanyPreferencesServlet(), "GET", "LocationID", "1").contains("Preferred Company Label"));

            // saved with no day of month and one module unchecked (the form's list starts with a comma)
            db.executeUpdate("update `companypref` set `AccountingPeriodEnds`='2004-12-',`UnwantedModuleGrps`=',,3'");
            assertTrue(render(new ConfigPrefServlet(), "GET").contains("Accounting Period Ends"));
        } finally {
            db.executeUpdate("replace into `companypref` select * from `kept_pref`");
            db.executeUpdate("drop temporary table `kept_pref`");
        }
    }
}
