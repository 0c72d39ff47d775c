/*
 * Exercises the staff-record pages end to end through PageHarness. Each test empties the tables it
 * uses, logs the fixture user in with a set of module ids, and posts forms through render as a
 * browser would. It then checks the rows written with value queries and the pages listed or
 * printed. Since every test first clears its tables, lookups like min(ID) or an unfiltered select
 * find only the rows that test wrote. The tests that touch expensies, currency or companypref undo
 * their changes in finally blocks, so later tests start from the fixture as loaded.
 */
package R;

import app.PageHarness;
import app.staffattendance.StaffAttendanceRegister;
import app.staffattendance.StaffAttendanceRegisterBulk;
import app.staffattendance.StaffAttendanceView;
import appraisal.AppraisalFillServlet;
import appraisal.AppraisalEditServlet;
import appraisal.AppraisalRegisterServlet;
import appraisal.AppraisalReportView;
import appraisal.AppraisalView;
import authorization.AuthorizationRequestDetailsServlet;
import authorization.AuthorizationRequestServlet;
import authorization.AuthorizationRequestViewServlet;
import budget.BudgetEditServlet;
import budget.BudgetPrinterServlet;
import budget.BudgetView;
import budget.BudgetWriteServlet;
import org.junit.jupiter.api.Test;
import requisition.RequisitionViewDetailsServlet;
import requisition.RequisitionViewServlet;
import requisition.RequisitionWrite;

import static org.junit.jupiter.api.Assertions.*;

/** The staff records through their pages: leave, attendance, appraisals, requisitions, authorization requests, budgets. */
class StaffRecordsTest extends PageHarness {

    /**
     * Deletes every row of each named table. The names go between backticks exactly as given, so
     * only literal table names from the tests themselves belong here.
     */
    private void clear(String... tables) {
        for (String t : tables) {
            db.executeUpdate("delete from `" + t + "`");
        }
    }

    @Test
    void leaveIsRequestedEditedAndApproved() {
        clear("staffleave");
        login("525", "526", "528");
        // Two requests, of 5 and 2 days, must each answer Registered. Only the first is edited
        // below, so the second keeps its reason Rest and must still show in the list at the end.
        for (String days : new String[]{"5", "2"}) {
            String out = render(new StaffLeaveRegister(), "POST", "rpMode", "4", "StaffID", "1", "DateOfRequest", "2026-12-01", "StartDate", "2026-12-20",
                    "EndDate", "2026-12-24", "LeaveType", "1", "DaysAlreadyObserved", "0", "DaysRequested", days, "ReasonForLeave", "Rest", "HOD_Supervisor_Remarks", "ok");
            assertTrue(out.contains("Registered"), out);
        }
        // The lower of the two IDs is taken as the first request, the one to edit.
        String first = value("select min(`ID`) from `staffleave`");
        // The edit rewrites the whole row: end date 2026-12-27, leave type 2, 7 days and a new
        // reason. The check below must therefore read 7|Flu, not the original 5|Rest.
        String edited = render(new StaffLeaveEdit(), "POST", "rpMode", "4", "ID", first, "StaffID", "1", "DateOfRequest", "2026-12-01", "StartDate", "2026-12-20",
                "EndDate", "2026-12-27", "LeaveType", "2", "DaysAlreadyObserved", "0", "DaysRequested", "7", "ReasonForLeave", "Flu", "HOD_Supervisor_Remarks", "ok");
        assertTrue(edited.contains("Updated"), edited);
        // Approval goes through the details page's save2 action with Type 1 and a comment. The
        // check expects ApprovalStatus 1 and that comment next to the edited values.
        render(new StaffLeaveViewDetailsServlet(), "POST", "save2", "1", "ID", first, "Type", "1", "Comment", "granted");
        assertEquals("7|Flu|1|granted", value("select concat_ws('|',`DaysRequested`,`ReasonForLeave`,`ApprovalStatus`,`Approval_Denial_Comment`) from `staffleave` where `ID`=" + first));
        // The window 2026-11-01 to 2026-12-31 covers both requests, which are dated 2026-12-01 and
        // start 2026-12-20, so both reasons must appear.
        String list = render(new StaffLeaveViewServlet(), "GET", "rpMode", "1", "startDate", "2026-11-01", "stopDate", "2026-12-31");
        assertTrue(list.contains("Flu") && list.contains("Rest"), list);
    }

    @Test
    void attendanceIsTakenOncePerTypeAndListed() {
        clear("staffattendance");
        login("530", "531", "532");
        // Type 1 is posted twice and Type 2 once. The expected "1,2" shows that the repeated Type
        // 1 left a single row for staff 1. The first page is passed as the failure message.
        String in = render(new StaffAttendanceRegister(), "POST", "rpMode", "4", "StaffID", "1", "Type", "1");
        render(new StaffAttendanceRegister(), "POST", "rpMode", "4", "StaffID", "1", "Type", "1");
        render(new StaffAttendanceRegister(), "POST", "rpMode", "4", "StaffID", "1", "Type", "2");
        assertEquals("1,2", value("select group_concat(`Type` order by `Type`) from `staffattendance` where `StaffID`=1"), in);
        // the bulk form's times are the user's (zone +01:00 here), stored as UTC
        ac.timeZoneOffset = "+01:00";
        // Each bulk entry takes four lines (date, time, then two more), and two entries are sent.
        // At +01:00, 08:30 becomes 07:30:00 UTC and 17:00 becomes 16:00:00, which the ordered
        // group_concat below expects.
        String bulk = render(new StaffAttendanceRegisterBulk(), "POST", "rpMode", "4", "ItemsData", "2026-12-01\n08:30\n1\n1_\n2026-12-01\n17:00\n2\n1_");
        assertEquals("07:30:00,16:00:00", value("select group_concat(`Time_` order by `Type`) from `staffattendance` where `Date_`='2026-12-01'"), bulk);
        // The two attendance rows must be listed with the labels CHECK-IN and CHECK-OUT.
        String list = render(new StaffAttendanceView(), "GET", "rpMode", "1");
        assertTrue(list.contains("CHECK-IN") && list.contains("CHECK-OUT"), list);
    }

    @Test
    void appraisalIsWrittenAndFilled() {
        // All five appraisal tables are cleared so that the subquery on appraisal_r_dg, which has
        // no filter, can only find this test's goal.
        clear("appraisals", "appraisal_q", "appraisal_r", "appraisal_r_a", "appraisal_r_dg");
        login("539", "540", "541");
        // The h1[]/q1[] pairs repeat once per question, one heading and one question each, so two
        // questions are stored under the new appraisal, as the count checks.
        render(new AppraisalRegisterServlet(), "POST", "rpMode", "4", "DeptID", "1", "Scale", "5", "Title", "Yearly review", "Section1Title", "Duties",
                "h1[]", "Work", "q1[]", "Meets deadlines", "h1[]", "Work", "q1[]", "Helps others");
        String aid = value("select `AID` from `appraisals` where `Title`='Yearly review'");
        assertEquals("2", value("select count(*) from `appraisal_q` where `AID`=" + aid));
        // The lowest QID is the question answered with 4, sent in a field named QID_<id>_A; the
        // appraisal's scale is 5.
        String q = value("select min(`QID`) from `appraisal_q`");
        // g[], p[] and td[] carry one goal with its priority and target date. The concat_ws below
        // expects HasResult 1 on the appraisal, the answer 4 and the goal text.
        render(new AppraisalFillServlet(), "POST", "rpMode", "4", "ID", aid, "StaffID", "1", "SStaffID", "1", "From", "2026-01-01", "To", "2026-12-01",
                "QID_" + q + "_A", "4", "g[]", "Lead a project", "p[]", "High", "td[]", "2027-06-01");
        assertEquals("1|4|Lead a project", value("select concat_ws('|',`HasResult`,(select `A` from `appraisal_r_a` where `QID`=" + q + "),(select `Goal` from `appraisal_r_dg`)) from `appraisals` where `AID`=" + aid));
        assertTrue(render(new AppraisalView(), "GET", "rpMode", "1").contains("Yearly review"));
    }

    @Test
    void requisitionsAreWrittenAndApproved() {
        clear("requisition");
        login("56", "57", "58", "64");
        // Two requisitions: 3 × 5 = 15 and 2 × 20 = 40. Ordering by Description puts Ink first,
        // giving "Ink:40|Printer paper:15".
        render(new RequisitionWrite(), "POST", "rpMode", "4", "DeadLine", "2026-12-30", "Priority", "2", "Description", "Printer paper", "Currency", "0", "Qty", "3", "UnitPrice", "5");
        render(new RequisitionWrite(), "POST", "rpMode", "4", "DeadLine", "2026-12-30", "Priority", "3", "Description", "Ink", "Currency", "0", "Qty", "2", "UnitPrice", "20");
        assertEquals("Ink:40|Printer paper:15", value("select group_concat(`Description`,':',`Qty`*`UnitPrice` order by `Description` separator '|') from `requisition`"));
        String paper = value("select `ID` from `requisition` where `Description`='Printer paper'");
        // save2 with Type 1 must set Status 1 and the comment on that one requisition.
        render(new RequisitionViewDetailsServlet(), "POST", "save2", "1", "ID", paper, "Type", "1", "Comment", "buy it");
        assertEquals("1|buy it", value("select concat(`Status`,'|',`Comment`) from `requisition` where `ID`=" + paper));
        String list = render(new RequisitionViewServlet(), "GET", "rpMode", "1");
        assertTrue(list.contains("Printer paper") && list.contains("Ink"), list);
    }

    @Test
    void authorizationIsRequestedAndGranted() {
        clear("action_authorize");
        login("543", "544");
        // Two requests of type 544. The second UUID holds an apostrophe, and the check expects it
        // stored unchanged next to the plain one.
        render(new AuthorizationRequestServlet(), "POST", "task", "0", "uuid", "u-1", "type", "544", "datajson_b64", "e30=");
        render(new AuthorizationRequestServlet(), "POST", "task", "0", "uuid", "u'2", "type", "544", "datajson_b64", "e30=");
        assertEquals("u'2,u-1", value("select group_concat(`ActionUUID` order by `ActionUUID`) from `action_authorize`"));
        String id = value("select `ID` from `action_authorize` where `ActionUUID`='u-1'");
        // Approving through the details page's save2 action must set Status 1 on that request.
        render(new AuthorizationRequestDetailsServlet(), "POST", "save2", "1", "ID", id);
        assertEquals("1", value("select `Status` from `action_authorize` where `ID`=" + id));
        String list = render(new AuthorizationRequestViewServlet(), "GET", "rpMode", "1");
        // The list must label each request with its own ID.
        assertTrue(list.contains("Authorization Request with ID:" + id), list);
    }

    @Test
    void budgetIsWrittenWithItemsAndListed() {
        clear("company_budget", "company_budgetitem");
        login("60", "61", "62", "63");
        // Items gives the count 2. ItemsData holds four lines per item, the last being its amount
        // (250.5 and 100), hence 2|350.5 below.
        render(new BudgetWriteServlet(), "POST", "rpMode", "4", "LocationID", "1", "Description", "Bob's Q1 plan", "startDate", "2026-01-01", "stopDate", "2026-03-31",
                "TargetSales", "1000", "Items", "2", "ItemsData", "2\n0\n0\n250.5\n2\n0\n0\n100");
        assertEquals("2|350.5", value("select concat(count(*),'|',sum(`Amount`)+0) from `company_budgetitem`"));
        // The window 2025-01-01 to 2027-01-01 encloses the budget's first quarter of 2026.
        String list = render(new BudgetView(), "GET", "rpMode", "1", "startDate", "2025-01-01", "stopDate", "2027-01-01");
        // The page is checked only for the text after the apostrophe, since the list shows it
        // HTML-escaped. The next line checks that the database keeps it intact.
        assertTrue(list.contains("Q1 plan"), list);
        assertEquals("Bob's Q1 plan", value("select `Description` from `company_budget`"));
        String printed = render(new BudgetPrinterServlet(), "GET", "ID", value("select `ID` from `company_budget`"));
        // The printed page must show the item and the total with two decimals: 250.50 and 350.50.
        assertTrue(printed.contains("Budget Details") && printed.contains("250.50") && printed.contains("350.50"), printed);
    }

    @Test
    void appraisalQuestionWithApostropheStaysInTheEditForm() {
        clear("appraisals", "appraisal_q");
        login("539");
        // A scale-1 appraisal with one question whose text contains an apostrophe.
        render(new AppraisalRegisterServlet(), "POST", "rpMode", "4", "DeptID", "1", "Scale", "1", "Title", "Half-year review", "h1[]", "Work", "q1[]", "Bob's duties");
        String aid = value("select `AID` from `appraisals`");
        String form = render(new AppraisalEditServlet(), "GET", "ID", aid);
        // The edit form puts the question in a single-quoted value attribute, so the apostrophe
        // must appear as &#39; or it would end the attribute early.
        assertTrue(form.contains("value='Bob&#39;s duties'"), form);
    }

    @Test
    void appraisalReportListShowsTheTitleWhole() {
        clear("appraisals", "appraisal_q", "appraisal_r", "appraisal_r_a", "appraisal_r_dg");
        login("539", "540", "541", "542");
        // The title holds double quotes. The fill below sends no answers, only the staff and the
        // period, which is enough to list the appraisal in the report view.
        render(new AppraisalRegisterServlet(), "POST", "rpMode", "4", "DeptID", "1", "Scale", "1", "Title", "The \"star\" review", "h1[]", "Work", "q1[]", "Meets deadlines");
        String aid = value("select `AID` from `appraisals`");
        render(new AppraisalFillServlet(), "POST", "rpMode", "4", "ID", aid, "StaffID", "1", "SStaffID", "1", "From", "2026-01-01", "To", "2026-12-01");
        String list = render(new AppraisalReportView(), "GET", "rpMode", "1");
        // The title must appear escaped as &#34;, both inside a double-quoted attribute (ending in
        // review") and in a table cell.
        assertTrue(list.contains(" : The &#34;star&#34; review\"") && list.contains("<td>The &#34;star&#34; review</td>"), list);
    }

    @Test
    void budgetOfAnotherLocationIsNotEditedFromThisOne() {
        clear("company_budget", "company_budgetitem");
        login("61", "62");
        // One above the user's location id, so the budget inserted next belongs to another
        // location.
        int other = ac.getLocationId() + 1;
        db.executeUpdate("insert into `company_budget` (`Type`,`Description`,`StartDate`,`StopDate`,`LocationID`) values (1,'North plan','2026-01-01','2026-03-31'," + other + ")");
        // The edit targets that budget's ID from the user's own location. Afterwards the row must
        // still hold its own description and location.
        render(new BudgetEditServlet(), "POST", "rpMode", "5", "BudgetID", value("select `ID` from `company_budget`"), "Description", "Bob's plan",
                "startDate", "2026-01-01", "stopDate", "2026-03-31", "Items", "1", "ItemsData", "2\n0\n0\n10");
        assertEquals("North plan|" + other, value("select concat(`Description`,'|',`LocationID`) from `company_budget`"));
    }

    @Test
    void budgetListKeepsToTheChosenDates() {
        clear("company_budget", "company_budgetitem");
        login("62");
        // One budget per year, inserted directly. The 2026 window must show only the 2026 one.
        db.executeUpdate("insert into `company_budget` (`Type`,`Description`,`StartDate`,`StopDate`,`LocationID`) values "
                + "(1,'Plan of 2025','2025-01-01','2025-03-31',1),(1,'Plan of 2026','2026-01-01','2026-03-31',1)");
        String list = render(new BudgetView(), "GET", "rpMode", "1", "startDate", "2026-01-01", "stopDate", "2026-12-31");
        assertTrue(list.contains("Plan of 2026") && !list.contains("Plan of 2025"), list);
    }

    @Test
    void budgetListIsSearchedByADescriptionWithAnApostrophe() {
        clear("company_budget", "company_budgetitem");
        login("62");
        // The doubled quote in the SQL literal stores a single apostrophe.
        db.executeUpdate("insert into `company_budget` (`Type`,`Description`,`StartDate`,`StopDate`,`LocationID`) values "
                + "(1,'Bob''s plan','2026-01-01','2026-03-31',1),(1,'Team plan','2026-01-01','2026-03-31',1)");
        // The Description search includes the apostrophe. It must match only that budget, which
        // the page shows with the apostrophe as &#39;.
        String list = render(new BudgetView(), "GET", "rpMode", "1", "startDate", "2026-01-01", "stopDate", "2026-12-31", "Description", "Bob's");
        assertTrue(list.contains("Bob&#39;s plan") && !list.contains("Team plan"), list);
    }

    @Test
    void budgetPrintShowsEachSalesCategory() {
        clear("company_budget", "company_budgetitem");
        login("60", "61", "62", "63");
        db.executeUpdate("insert into `company_budget` (`Type`,`Description`,`StartDate`,`StopDate`,`LocationID`) values (1,'Two kinds','2026-01-01','2026-03-31',1)");
        String id = value("select `ID` from `company_budget`");
        // Two items of Type 2, one with category and subcategory 0 and one with the ids 23 and 39.
        // The print must head them as Uncategorized and Sales.
        db.executeUpdate("insert into `company_budgetitem` (`BID`,`Type`,`Amount`,`CategoryID`,`SubCategoryID`) values (" + id + ",2,100,0,0),(" + id + ",2,250.5,23,39)");
        String printed = render(new BudgetPrinterServlet(), "GET", "ID", id);
        assertTrue(printed.contains("left\">  Uncategorized</th>") && printed.contains("left\">  Sales</th>"), printed);
    }

    @Test
    void budgetPrintShowsTheDifferenceAsAPercentage() {
        clear("company_budget", "company_budgetitem");
        login("60", "61", "62", "63");
        // TargetExpense 200, matched by an expense item of 200.
        db.executeUpdate("insert into `company_budget` (`Type`,`Description`,`StartDate`,`StopDate`,`TargetExpense`,`LocationID`) values (1,'Costs','2026-01-01','2026-03-31',200,1)");
        String id = value("select `ID` from `company_budget`");
        db.executeUpdate("insert into `company_budgetitem` (`BID`,`Type`,`Amount`,`CategoryID`,`SubCategoryID`) values (" + id + ",0,200,0,0)");
        // expensies is not cleared, so the new row takes the next free ID (max + 1, or 1 on an
        // empty table). The finally block deletes only that row.
        String expense = value("select ifnull(max(`ID`),0)+1 from `expensies`");
        db.executeUpdate("insert into `expensies` (`ID`,`DateTime`,`Amount`,`ToGCRate`,`SubCategoryID`,`Approved`,`LocationID`) values (" + expense + ",'2026-02-01',50,1,0,1,1)");
        try {
            String printed = render(new BudgetPrinterServlet(), "GET", "ID", id);
            // One approved expense of 50 in the quarter against the target of 200 gives (200 − 50)
            // / 200 = 75.00%, shown in green.
            assertTrue(printed.contains("<span class=\"green\"> (75.00%)</span>"), printed);
        } finally {
            db.executeUpdate("delete from `expensies` where `ID`=" + expense);
        }
    }

    @Test
    void requisitionCommentsShowAsWritten() {
        clear("requisition");
        login("56", "57", "58", "64");
        // Comment and CommentFurther hold raw ampersands. The page must show them as &amp; while
        // the <br/> in CommentFurther stays markup.
        db.executeUpdate("insert into `requisition` (`UserID`,`DeptID`,`DateTime`,`Description`,`LocationID`,`Status`,`Comment`,`CommentFurther`) values ("
                + ac.getUserId() + ",1,UTC_DATE(),'Ink'," + ac.getLocationId() + ",1,'Tom & Jerry','<br/> On 2026-12-01 Added: Salt & pepper')");
        String page = render(new RequisitionViewDetailsServlet(), "GET", "ID", value("select `ID` from `requisition`"));
        assertTrue(page.contains("Tom &amp; Jerry") && page.contains("<br/> On 2026-12-01 Added: Salt &amp; pepper"), page);
    }

    @Test
    void requisitionAmountsCarryTheirOwnCurrency() {
        clear("requisition");
        // Temporary tables keep the currency rows and each config's MultiCurrency flag so the
        // finally block can put them back.
        db.executeUpdate("create temporary table `kept_currency` select * from `currency`");
        db.executeUpdate("create temporary table `kept_pref` select `ConfigID`,`MultiCurrency` from `companypref`");
        try {
            // Rows with ID 0 are left alone here and in the restore. The list is cut to one
            // currency with rate 2.
            db.executeUpdate("delete from `currency` where `ID`>0");
            db.executeUpdate("insert into `currency` (`ID`,`Name`,`Word`,`WordFraction`,`HtmlEntity`,`Country`,`ToGCRate`) values (1,'EUR','Euro','Cent','&euro;','Europe',2)");
            db.executeUpdate("update `companypref` set `MultiCurrency`=1");
            // Logging in after these changes makes loadCompanyData read MultiCurrency as 1.
            login("56", "57", "58", "64");
            // Qty 2 at UnitPrice 20 in currency 1 with ToGCRate 2.
            db.executeUpdate("insert into `requisition` (`UserID`,`DeptID`,`DateTime`,`Description`,`Currency`,`Qty`,`UnitPrice`,`ToGCRate`,`LocationID`) values ("
                    + ac.getUserId() + ",1,UTC_DATE(),'Ink',1,2,20,2," + ac.getLocationId() + ")");
            String list = render(new RequisitionViewServlet(), "GET", "rpMode", "1");
            // The list shows the unit price and the line total in the requisition's own currency:
            // 20.00 and 2 × 20 = 40.00.
            assertTrue(list.contains("<td>EUR20.00</td><td>EUR40.00</td>"), list);
            String csv = render(new RequisitionViewServlet(), "GET", "rpMode", "8", "CurrencyOption", "1");
            // With CurrencyOption 1 the CSV converts both by the rate 2 (20 → 40.0, 40 → 80.0)
            // under the label USD.
            assertTrue(csv.contains(",USD,40.0,80.0"), csv);
        } finally {
            // The restore runs in this order: clear the test currency, copy the kept rows back,
            // reset each config's flag by ConfigID, then drop both temporary tables.
            db.executeUpdate("delete from `currency` where `ID`>0");
            db.executeUpdate("insert into `currency` select * from `kept_currency` where `ID`>0");
            db.executeUpdate("update `companypref` p join `kept_pref` k on k.`ConfigID`=p.`ConfigID` set p.`MultiCurrency`=k.`MultiCurrency`");
            db.executeUpdate("drop temporary table `kept_currency`");
            db.executeUpdate("drop temporary table `kept_pref`");
        }
    }
}
