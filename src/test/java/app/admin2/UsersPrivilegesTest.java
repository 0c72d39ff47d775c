/*
 * Drives the user, privilege-set and activity-log admin pages through render and checks the rows
 * they write. Cleanup before and after each test keeps only user 1 with its password and custom
 * rows, resets the users counter and empties prepriv, so a user added here takes UID 2. Access
 * lists are stored as the posted rights joined by colons and wrapped as 0:…:. The editing tests
 * show that only rights the logged-in editor holds survive a save. Other tests cover the
 * time-restricted access fields, ampersands in HTML and XML, and a comma inside a CSV column.
 */
package app.admin2;

import app.PageHarness;
import app.web2.AppHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The fixture user UID 1 and the helpers login, addUser, render, value and request come from
 * PageHarness.
 */
class UsersPrivilegesTest extends PageHarness {

    /** The session lists users by position (UID-1): other tests need them without gaps. */
    @BeforeEach
    @AfterEach
    void onlyTheFixtureUser() {
        // The user rows, password rows and custom rows above the fixture are removed together, so
        // no orphan survives between tests.
        db.executeUpdate("delete from `users` where `UID`>1");
        db.executeUpdate("delete from `users_pw` where `UID`>1");
        db.executeUpdate("delete from `users_cust` where `ID`>1");
        db.executeUpdate("alter table `users` auto_increment=1");
        db.executeUpdate("delete from `prepriv`");
    }

    @Test
    void usersPrivilegeSetsAndTheActivityLog() {
        login("20", "21", "22", "23", "24", "152");

        // Posting "21:22" while holding both rights stores "0:21:22:", which is the format checked
        // below.
        String saved = render(new AdminUserCreateServlet(), "POST", "rpMode", "4", "StaffID", "1", "Access", "21:22");
        assertTrue(saved.contains("registered"), saved);
        String uid = value("select max(`UID`) from `users`");
        assertEquals("0:21:22:", value("select `Access` from `users` where `UID`=" + uid));
        assertEquals("default", value("select `Sa` from `users_pw` where `UID`=" + uid));
        // An empty StaffID is refused.
        String noStaff = render(new AdminUserCreateServlet(), "POST", "rpMode", "4", "StaffID", "", "Access", "21");
        assertTrue(noStaff.contains("ID not provided"), noStaff);
        // The highest UID is unchanged, which proves the refused post inserted no user.
        assertEquals(uid, value("select max(`UID`) from `users`"));
        assertTrue(render(new UserDetailsServlet(), "GET", "ID", uid).contains("Tess"));

        render(new AdminUserPrivCreateServlet(), "POST", "rpMode", "4", "Description", "Cashiers", "Access", "21:23");
        // "21:23" posted by a user holding both rights is stored as "0:21:23:".
        assertEquals("0:21:23:", value("select `Modules` from `prepriv` where `Description`='Cashiers'"));
        assertTrue(render(new AdminUserPrivViewServlet(), "POST", "rpMode", "1").contains("Cashiers"));

        // the default period is today, up to its last second
        String log = render(new ActivityLogServlet(), "POST", "rpMode", "1", "Event", "Registered");
        // The log entry names the new user's UID.
        assertTrue(log.contains("Registered User with ID:" + uid), log);
    }

    @Test
    void todaysEventsAreCountedByDayAndHourInTheActivityCompare() {
        // User 1's earlier log entries are cleared so the counts below are exactly the three
        // events logged here.
        db.executeUpdate("delete from `act_log` where `UserID`=1");
        login("75");
        for (String event : new String[]{"Opened till", "Sold juice", "Closed till"}) {
            // Each call writes one log entry for the session user through the same request, ac and
            // db that the pages use.
            AppHelper.logActivity(request("POST"), ac, db, event);
        }
        // The day and hour are taken from the database in UTC, which matches the buckets the
        // compare page reports.
        String today = value("select UTC_DATE()");
        // Grouping 0 counts per day, so today's row should show 3.
        String page = render(new UserActivityCompareServlet(), "GET", "rpMode", "1", "UserID", "1", "Grouping", "0", "startDate", today, "stopDate", today);
        assertTrue(page.contains("<td>" + today + "</td><td>3</td>"), page);
        // Grouping 7 counts per hour, so the current UTC hour's row should show 3.
        String hourly = render(new UserActivityCompareServlet(), "GET", "rpMode", "1", "UserID", "1", "Grouping", "7", "startDate", today, "stopDate", today);
        String hour = value("select date_format(UTC_TIMESTAMP(),'%Y-%m-%d %H:00')");
        assertTrue(hourly.contains("<td>" + hour + "</td><td>3</td>"), hourly);
    }

    @Test
    void editingKeepsUserOneAndGrantsOnlyTheEditorsRights() {
        addUser(2, "21");
        login("20", "21", "22");
        String one = render(new UserEditServlet(), "POST", "rpMode", "5", "ID", "1", "StaffID", "1", "Access", "21");
        // User 1 cannot be edited whatever is posted.
        assertTrue(one.contains("with ID: 1 cannot be edited"), one);

        render(new UserEditServlet(), "POST", "rpMode", "5", "ID", "2", "StaffID", "1", "Access", "21:22:99", "Enabled", "0");
        // The editor holds 20, 21 and 22, so of "21:22:99" only 21 and 22 are kept and the unheld
        // 99 is dropped.
        assertEquals("0:21:22:", value("select `Access` from `users` where `UID`=2"));
        assertEquals("0", value("select `Enabled` from `users` where `UID`=2"));
    }

    @Test
    void savingAUserWhoseOnlyRightsTheEditorLacksLeavesHimNone() {
        addUser(2, "23");
        login("20", "21", "22");
        // the form posts the stored list back when the privileges are not changed
        String saved = render(new UserEditServlet(), "POST", "rpMode", "5", "ID", "2", "StaffID", "1", "Access", "0:23:", "Enabled", "0");
        assertTrue(saved.contains("account with ID: 2  Updated"), saved);
        // Right 23 is the only one posted and the editor lacks it, so the stored list becomes
        // empty as "0::".
        assertEquals("0::", value("select `Access` from `users` where `UID`=2"));
        assertEquals("0", value("select `Enabled` from `users` where `UID`=2"));
    }

    @Test
    void aPrivilegeSetOfRightsTheCreatorLacksIsSavedEmpty() {
        login("20", "21", "22");
        String saved = render(new AdminUserPrivCreateServlet(), "POST", "rpMode", "4", "Description", "Drivers", "Access", "23");
        assertTrue(saved.contains("registered"), saved);
        // The creator does not hold 23, so the privilege set is saved with no modules.
        assertEquals("0::", value("select `Modules` from `prepriv` where `Description`='Drivers'"));
    }

    @Test
    void aTimeRestrictedUserKeepsTheAccessWindowAndDays() {
        // Time-restricted access is switched on company-wide, and the finally block switches it
        // off again so other tests are not affected.
        db.executeUpdate("update `companypref` set `TimeRestrictedAccess`=1");
        try {
            login("20", "21", "22");
            render(new AdminUserCreateServlet(), "POST", "rpMode", "4", "StaffID", "1", "Access", "21",
                    "AccessStartTime", "08:30", "AccessEndTime", "17:00", "AccessDays", "0,4", "IP1", "10.0.0.1", "IP2", "10.0.0.2");
            // The times gain seconds ("08:30" becomes "08:30:00") and the two IP fields are joined
            // by a comma into AccessIPs.
            assertEquals("08:30:00|17:00:00|0,4|10.0.0.1,10.0.0.2", value("select concat_ws('|',`AccessStartTime`,`AccessEndTime`,`AccessDays`,`AccessIPs`)"
                    + " from `users` where `UID`=(select max(`UID`) from `users`)"));
        } finally {
            db.executeUpdate("update `companypref` set `TimeRestrictedAccess`=0");
        }
    }

    @Test
    void aGroupNameWithAnAmpersandStaysWellFormedInTheXmlList() {
        login("20", "21", "22");
        render(new AdminUserPrivCreateServlet(), "POST", "rpMode", "4", "Description", "Sales & Stores", "Access", "21");
        String xml = render(new AdminUserPrivViewServlet(), "POST", "rpMode", "2");
        // The XML list escapes the ampersand inside the attribute.
        assertTrue(xml.contains("Description=\"Sales &amp; Stores\""), xml);
    }

    @Test
    void aDesignationWithAnAmpersandIsShownAsTyped() {
        db.executeUpdate("update `staff` set `Designation`='Buyer & Seller' where `ID`=1");
        login("24");
        String page = render(new UserDetailsServlet(), "GET", "ID", "1");
        // The page must show the escaped form, and the raw ampersand must not appear anywhere.
        assertTrue(page.contains("Buyer &amp; Seller") && !page.contains("Buyer & Seller"), page);
        String xml = render(new UserPopServlet(), "GET", "rpMode", "2");
        assertTrue(xml.contains("Designation=\"Buyer &amp; Seller\""), xml);
    }

    @Test
    void aDeviceNameWithACommaStaysOneColumnInTheCsvExport() {
        login("20", "23");
        // The device text set on ac is recorded with the log entry and contains a comma.
        ac.deviceInfo = "API:1-Shop app, v2-API";
        AppHelper.logActivity(request("POST"), ac, db, "Counted till");
        String csv = render(new ActivityLogServlet(), "POST", "rpMode", "8", "Event", "Counted till");
        // rpMode 8 gives CSV, so the quote closing the device column must come before the comma
        // that starts the event column.
        assertTrue(csv.contains("-API:1-Shop app, v2-API\",Counted till"), csv);
    }
}
