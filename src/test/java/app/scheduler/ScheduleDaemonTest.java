package app.scheduler;

import app.PageHarness;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ScheduleDaemonTest extends PageHarness {

    @Test
    void runPurgesTheOldFormLog() {
        db.executeUpdate("delete from `formlog`");
        db.executeUpdate("insert into `formlog` set `UserID`=1,`Scriptid`=11,`Code`=1,`LastUpdate`=NOW() - INTERVAL 1 HOUR");
        db.executeUpdate("insert into `formlog` set `UserID`=1,`Scriptid`=12,`Code`=2,`LastUpdate`=NOW()");

        new ScheduleDaemon(testProperties(), 20, false, "System.out").run();

        assertEquals("12", value("select group_concat(`Scriptid`) from `formlog`"));
    }
}
