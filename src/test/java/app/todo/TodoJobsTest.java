package app.todo;

import static org.junit.jupiter.api.Assertions.*;

import app.PageHarness;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class TodoJobsTest extends PageHarness {
    @BeforeEach
    void emptyTodos() {
        db.executeUpdate("delete from `todo`");
    }

    @Test
    void tasksAreRegisteredEditedDoneAndListed() {
        login("48");
        render(new TodoNewServlet(), "POST", "rpMode", "4", "startDate", "2026-12-14 09:00", "stopDate", "2026-12-14 10:00", "Todo", "Count the till");
        render(new TodoNewServlet(), "POST", "rpMode", "4", "startDate", "2026-12-15 11:00", "stopDate", "2026-12-15 12:00", "Todo", "Call O'Brien");
        assertEquals("Call O'Brien", value("select `Todo` from `todo` where `Date`='2026-12-15 11:00:00'"));
        String page = render(new UserTodoViewServlet(), "GET", "rpMode", "1", "startDate", "2026-12-01", "stopDate", "2026-12-31");
        // Only "Call O" is matched, so the check does not depend on how the page writes the
        // apostrophe.
        assertTrue(page.contains("Count the till") && page.contains("Call O"), page);

        String id = value("select `ID` from `todo` where `Todo`='Count the till'");
        render(new TodoEditServlet(), "POST", "rpMode", "4", "ID", id, "startDate", "2026-12-16 09:00", "stopDate", "2026-12-16 09:30", "Todo", "Count both tills");
        assertEquals("Count both tills", value("select `Todo` from `todo` where `ID`=" + id));
        // The edit rewrote Date from the new startDate, not only the task text.
        assertEquals("2026-12-16 09:00:00", value("select `Date` from `todo` where `ID`=" + id));

        // Date here is the completion time and Comment the closing note.
        render(new TodoDoneServlet(), "POST", "rpMode", "4", "ID", id, "Date", "2026-12-16 10:00", "Comment", "Both balanced");
        assertEquals("Both balanced", value("select `Comment` from `todo` where `ID`=" + id));
        // A task already marked done is refused when marked done again.
        page = render(new TodoDoneServlet(), "POST", "rpMode", "4", "ID", id, "Date", "2026-12-16 11:00", "Comment", "again");
        assertTrue(page.contains("Item Not Found or Has been marked as Done"), page);
        // With no parameters, the message goes to the footer buffer rather than the page body.
        render(new TodoDoneServlet(), "GET"); // opened without an ID: back to the done list
        assertTrue(ac.getFooterBuffer().contains("Item Not Found"), ac.getFooterBuffer());
        // The done list takes two date ranges, startDate/stopDate and startDate2/stopDate2, and
        // here both cover December.
        page = render(new UserTodoViewDoneServlet(), "GET", "rpMode", "1", "startDate", "2026-12-01", "stopDate", "2026-12-31",
                "startDate2", "2026-12-01", "stopDate2", "2026-12-31");
        // The edited task appears and the still-open one does not.
        assertTrue(page.contains("Count both tills") && !page.contains("Call O"), page);
    }

    @Test
    void calendarListsOpenTasksAndMovesThem() {
        login("48");
        // The three tasks sit in different places relative to the week of 13 to 19 December: one
        // inside it, one after it, and one spanning 10 to 24 December.
        db.executeUpdate("insert into `todo` set `UserID`=1,`Date`='2026-12-14 09:00:00',`EndDate`='2026-12-14 10:00:00',`Todo`='Stock take'");
        db.executeUpdate("insert into `todo` set `UserID`=1,`Date`='2026-12-20 09:00:00',`EndDate`='2026-12-20 10:00:00',`Todo`='Pay rent'");
        db.executeUpdate("insert into `todo` set `UserID`=1,`Date`='2026-12-10 09:00:00',`EndDate`='2026-12-24 10:00:00',`Todo`='Audit'");
        // rpMode 3 returns JSON. Audit is included although it starts before the window, so the
        // feed selects by overlap, not by start date alone.
        String json = render(new TodoCalendarServlet(), "GET", "rpMode", "3", "start", "2026-12-13", "end", "2026-12-19");
        assertTrue(json.contains("Stock take") && json.contains("Audit") && !json.contains("Pay rent"), json);
        assertTrue(json.contains("2026-12-14 09:00:00"), json);
        String id = value("select `ID` from `todo` where `Todo`='Pay rent'");
        // rpMode 5 moves task "Pay rent" to 18 December, and only the day of Date is checked
        // afterwards.
        render(new TodoCalendarServlet(), "GET", "rpMode", "5", "ID", id, "dstart", "2026-12-18", "dstop", "2026-12-18");
        assertEquals("2026-12-18", value("select date(`Date`) from `todo` where `ID`=" + id));
    }
}
