/*
 * Seeds one queued notification, a to-do and an announcement for the logged-in user, plus two
 * queue rows for user 9, one fresh and one two days old. It then polls NotificationDaemonServlet
 * once and checks which items come back and which queue rows are left. A second login without
 * privilege 145 shows that the poll then answers nothing.
 */
package notification;

import app.PageHarness;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class NotificationDaemonTest extends PageHarness {

    @Test
    void pollHandsOverQueuedDueAndAnnouncedItemsOnce() {
        db.executeUpdate("delete from `notificationqueue`");
        db.executeUpdate("delete from `todo` where `UserID`=" + UID);
        db.executeUpdate("delete from `userannouncements` where `Subject`='Stocktake'");
        db.executeUpdate("insert into `notificationqueue` set `UserID`=" + UID + ",`Message`='Stock low',`DetailsLink`='Stock_View.jsp',`CreatedTime`=UTC_TIMESTAMP()");
        db.executeUpdate("insert into `notificationqueue` set `UserID`=9,`Message`='old',`CreatedTime`=UTC_TIMESTAMP() - INTERVAL 2 DAY");
        db.executeUpdate("insert into `notificationqueue` set `UserID`=9,`Message`='for another user',`CreatedTime`=UTC_TIMESTAMP()");
        db.executeUpdate("insert into `todo` set `UserID`=" + UID + ",`Todo`='Call the bank',`Date`=UTC_TIMESTAMP()");
        db.executeUpdate("insert into `userannouncements` set `Subject`='Stocktake',`Body`='Friday',`ShowFrom`=UTC_TIMESTAMP() - INTERVAL 1 MINUTE");
        login("145");

        List<String> got = new ArrayList<>();
        for (Object o : new JSONArray(render(new NotificationDaemonServlet(), "GET"))) {
            JSONObject item = (JSONObject) o;
            // Each item is flattened to type, data and link; the to-do and the announcement have
            // an empty link, hence the trailing space in their expected strings.
            got.add(item.getString("type") + " " + item.getString("data") + " " + item.getString("link"));
        }
        assertTrue(got.containsAll(List.of("noti Stock low Stock_View.jsp", "todo Call the bank ",
                "ann ANNOUNCEMENT: Stocktake<br/>Friday ")), "" + got);
        assertFalse(got.toString().contains("another user"), "" + got);
        // After the poll the queue holds only user 9's fresh row: the user's own row and the
        // two-day-old row are both gone, although the old row was never returned.
        assertEquals("for another user", value("select group_concat(`Message`) from `notificationqueue`"));

        login("1"); // without the notifications privilege (145) the poll answers nothing
        assertEquals("", render(new NotificationDaemonServlet(), "GET"));
    }
}
