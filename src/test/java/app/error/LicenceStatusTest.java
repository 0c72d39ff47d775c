/*
 * Checks how ExtendedProperties reads the Software Manager status text and how
 * LicenseChecker.parseFlag turns its values into flags. It also checks the state a LicenseChecker
 * is left in after run when no manager answers.
 */
package app.error;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The Software Manager's status text as LicenseChecker reads it, and its answer when no manager runs. */
class LicenceStatusTest {
    /**
     * Written in properties syntax: a '#' comment line, an escaped colon inside OrgName and a
     * decimal DBPort.
     */
    private static final String STATUS = """
            #Software Manager status
            isDemo=false
            islicensed=true
            isactivated=TRUE
            expired=false
            OrgName=Acme Stores\\: Lagos
            DBPort=3307.0
            """;

    @Test
    void statusTextGivesFlagsAndTypedValues() {
        ExtendedProperties p = new ExtendedProperties(STATUS);
        LicenseChecker checker = new LicenseChecker();
        // isactivated is spelled TRUE, so parseFlag has to accept upper case as well as lower
        // case.
        assertTrue(checker.parseFlag(p.getProperty("islicensed")));
        assertTrue(checker.parseFlag(p.getProperty("isactivated")));
        assertFalse(checker.parseFlag(p.getProperty("isDemo")));
        assertFalse(checker.parseFlag(p.getProperty("expired")));
        assertTrue(p.getBoolean("isactivated"));
        assertNull(p.getProperty("licenseerror"));
        assertEquals("Acme Stores: Lagos", p.getProperty("OrgName"));
        // getIntValue turns "3307.0" into 3307.
        assertEquals(3307, p.getIntValue("DBPort"));
    }

    @Test
    void brokenStatusKeepsWhatWasReadBeforeTheFault() {
        ExtendedProperties p = new ExtendedProperties("islicensed=true\nbad=\\uZZZZ\nisactivated=true\n");
        assertEquals("true", p.getProperty("islicensed"));
        assertNull(p.getProperty("isactivated"));
    }

    @Test
    void withoutTheManagerNothingIsLicensed() {
        LicenseChecker checker = new LicenseChecker();
        // After run, the flags are all false and the error text is empty rather than null.
        checker.run();
        assertFalse(checker.isLoading());
        assertFalse(checker.isActivated());
        assertFalse(checker.isLicensed());
        assertEquals("", checker.getLicenseError());
    }
}
