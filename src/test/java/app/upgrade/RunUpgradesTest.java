/*
 * Checks that RunUpgradesServlet reports "Nothing was done for 30_110" for ov 30.5 with ob 110,
 * and replies with an empty string for the pairs 30/104 and 29/200.
 */
package app.upgrade;

import app.PageHarness;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RunUpgradesTest extends PageHarness {

    @Test
    void upgradeReportsOnlyForCurrentVersions() {
        assertEquals("Nothing was done for 30_110", render(new RunUpgradesServlet(), "GET", "ov", "30.5", "ob", "110"));
        assertEquals("", render(new RunUpgradesServlet(), "GET", "ov", "30", "ob", "104"));
        assertEquals("", render(new RunUpgradesServlet(), "GET", "ov", "29", "ob", "200"));
    }
}
