/*
 * Puts the database in a known logged-in-user state: every session row is removed, then staff 1, a
 * users row for the given UID tied to staff 1, its password row and its custom row are written
 * with replace, so a test can call this again for the same or another UID without key clashes.
 */
package app;

import app.db.DbConnector;

/** The test's own user: staff 1 at the seeded head office and department, user UID with the given password. */
final class Fixture {
    private Fixture() {
    }

    static void load(DbConnector db, int uid, String password) {
        // With no session rows left, nothing from an earlier test counts as an open login.
        db.executeUpdate("delete from `session`");
        db.executeUpdate("replace into `staff` set `ID`=1,`LocationID`=1,`DeptID`=1,`Level`=1,`Title`='Mr',`FirstName`='Tess',"
                + "`LastName`='Tester',`Designation`='Clerk',`Sex`='M',`ExMail`='tess@example.com',`MobileNumber`='08031234567',`Photo`=''");
        db.executeUpdate("replace into `users` set `UID`=" + uid + ",`StaffID`=1,`Access`=NULL,`Enabled`=1,`AccessStartTime`='00:00:00',"
                + "`AccessEndTime`='23:59:59',`AccessDays`='0,1,2,3,4,5,6',`AccessIPs`='',`AccessDevices`='',`AllowedLocations`=''");
        // The stored hash is sha2-256 of sha1(sha1(typed password)) joined to sha1 of the salt,
        // and `Sa` holds that same salt hash.
        db.executeUpdate("replace into `users_pw` set `UID`=" + uid + ",`Sa`=sha1('fixture-salt'),`twofa`=0,`twofa_token`='',"
                + "`Password`=sha2(concat(sha1(sha1('" + password + "')),sha1('fixture-salt')),256)");
        db.executeUpdate("replace into `users_cust` set `ID`=" + uid);
    }
}
