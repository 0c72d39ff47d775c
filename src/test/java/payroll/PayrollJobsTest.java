/*
 * Drives the payroll servlets through PageHarness's render and checks two things: the rows the
 * servlets write and the HTML they return. Each test first clears the payroll tables it reads, so
 * no result depends on rows another test left behind. Each test also logs in with only the codes
 * its pages need. Item deletes keep ID 1, which the level and sheet tests still point at. A test
 * that changes company settings or other staff puts SQL in restore, and putBack runs that SQL
 * after the test so later classes find the data they expect.
 */
package payroll;

import app.PageHarness;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Payroll through its pages: items, scheduled items, the schedule views and a payslip. */
class PayrollJobsTest extends PageHarness {
    /** Puts back the company settings and staff this class changes, which other parts' tests read. */
    private String restore;

    /**
     * Runs after every test, whether it passes or fails. restore holds statements joined by
     * semicolons, and each one runs on its own. It stays null for tests that change nothing
     * shared.
     */
    @AfterEach
    void putBack() {
        if (restore != null) {
            for (String sql : restore.split(";")) {
                db.executeUpdate(sql);
            }
        }
    }

    @Test
    void itemsAreScheduledViewedAndPaidOnASlip() {
        // Only items with ID above 1 go, so item 1 stays. The scheduled items and schedules that
        // could point at the removed items are cleared as well.
        db.executeUpdate("delete from `payrollitems` where `ID`>1");
        db.executeUpdate("delete from `payrollscheduleditems`");
        db.executeUpdate("delete from `payrollschedules`");
        // Pension below is a percent item, so its value depends on this salary.
        db.executeUpdate("update `staff` set `BasicSalary`=1000 where `ID`=1");
        login("503", "504", "506");
        render(new PayrollItemsManagerServlet(), "POST", "rpMode", "4", "Addpayrollitem", "1", "Type", "1", "Mode", "0", "Amount", "200", "Name", "Housing");
        render(new PayrollItemsManagerServlet(), "POST", "rpMode", "4", "Addpayrollitem", "1", "Type", "-1", "Mode", "1", "Percent", "8", "Name", "Pension");
        assertEquals("Housing:200:0|Pension:0:8", value("select group_concat(`Name`,':',`Amount`+0,':',`Percent`+0 order by `ID` separator '|') from `payrollitems` where `ID`>1"));
        String housing = value("select `ID` from `payrollitems` where `Name`='Housing'");
        String pension = value("select `ID` from `payrollitems` where `Name`='Pension'");

        // StaffID is left out, so the servlet refuses the item and writes no row.
        String noStaff = render(new AddPayrollScheduleItemServlet(), "POST", "rpMode", "4", "ItemID", housing, "Qty", "1");
        assertTrue(noStaff.contains("was not specified"), noStaff);
        render(new AddPayrollScheduleItemServlet(), "POST", "rpMode", "4", "StaffID", "1", "ItemID", housing, "Amount", "200", "Qty", "2", "Remark", "two rooms");
        // Neither Amount nor Qty is posted, so the servlet has to work out the value from the item
        // and the staff member's salary.
        render(new AddPayrollScheduleItemServlet(), "POST", "rpMode", "4", "StaffID", "1", "ItemID", pension);
        // a percent item is that share of the basic salary
        assertEquals("400|80", value("select group_concat(round(`Qty`*`Amount`) order by `ID` separator '|') from `payrollscheduleditems`"));
        // The view must list every scheduled item with its item name and remark.
        String items = render(new PayRollViewScheduleItemsServlet(), "GET", "rpMode", "1");
        assertTrue(items.contains("Housing") && items.contains("Pension") && items.contains("two rooms"), items);

        // the schedule an execution writes for the items
        db.executeUpdate("insert into `payrollschedules` set `ID`=7,`DateTime`=UTC_TIMESTAMP(),`StaffID`=1,`GrossPay`=400,`TotalDeductions`=80,`UserID`=1");
        // Setting Status 1 and ScheduleID 7 on every item ties it to the schedule just inserted,
        // which the schedule view and the slip both read.
        db.executeUpdate("update `payrollscheduleditems` set `Status`=1,`ScheduleID`=7");
        String schedules = render(new PayRollViewSchedulesServlet(), "GET", "rpMode", "1");
        assertTrue(schedules.contains("Tess"), schedules);
        String slip = render(new PayrollSlipPrintServlet(), "GET", "ID", "7");
        // Net pay 320 is gross 400 (Housing, 2 × 200) less deductions of 80 (Pension, 8% of 1000).
        assertTrue(slip.contains("Housing") && slip.contains("Pension") && slip.contains("NET PAY") && slip.contains("320"), slip);
    }

    @Test
    void itemNamesAndDescriptionsShowAsTypedInTheItemsList() {
        db.executeUpdate("delete from `payrollitems` where `ID`>1");
        login("503");
        render(new PayrollItemsManagerServlet(), "POST", "rpMode", "4", "Addpayrollitem", "1", "Type", "1", "Mode", "0", "Amount", "50",
                "Name", "Tom & Jerry <b>fund</b>", "Description", "Bob's <i>share</i>");
        String page = render(new PayrollItemsManagerServlet(), "GET");
        // Name and description must come back HTML-escaped: & as &amp;, angle brackets as &lt; and
        // &gt;, the apostrophe as &#39;. No live <b> tag may remain.
        assertTrue(page.contains("<td>Tom &amp; Jerry &lt;b&gt;fund&lt;/b&gt;</td><td>Bob&#39;s &lt;i&gt;share&lt;/i&gt;</td>") && !page.contains("<b>fund"), page);
    }

    @Test
    void itemAmountsKeepTheirCentsInTheItemsList() {
        db.executeUpdate("delete from `payrollitems` where `ID`>1");
        login("503");
        render(new PayrollItemsManagerServlet(), "POST", "rpMode", "4", "Addpayrollitem", "1", "Type", "1", "Mode", "0", "Amount", "250.5", "Name", "Meals");
        String page = render(new PayrollItemsManagerServlet(), "GET");
        // A posted amount of 250.5 must be printed with two decimals, as 250.50.
        assertTrue(page.contains("<td>250.50</td>"), page);
    }

    @Test
    void anItemNameShowsAsTypedOnTheScheduledItemPagesAndThePayslip() {
        db.executeUpdate("delete from `payrollitems` where `ID`>1");
        db.executeUpdate("delete from `payrollscheduleditems`");
        db.executeUpdate("delete from `payrollschedules`");
        login("503", "504", "506");
        render(new PayrollItemsManagerServlet(), "POST", "rpMode", "4", "Addpayrollitem", "1", "Type", "1", "Mode", "0", "Amount", "50", "Name", "Tom & Jerry <b>fund</b>");
        String item = value("select `ID` from `payrollitems` where `ID`>1");
        // The escaped item name, followed by the label that the add, edit and delete pages print
        // for a Mode 0 item.
        String shown = "Tom &amp; Jerry &lt;b&gt;fund&lt;/b&gt; : Direct Amount";
        String add = render(new AddPayrollScheduleItemServlet(), "GET");
        assertTrue(add.contains(shown) && !add.contains("<b>fund"), add);
        render(new AddPayrollScheduleItemServlet(), "POST", "rpMode", "4", "StaffID", "1", "ItemID", item, "Amount", "50", "Qty", "1");
        String id = value("select `ID` from `payrollscheduleditems`");
        String edit = render(new EditPayrollScheduleItemServlet(), "GET", "ID", id);
        assertTrue(edit.contains(shown) && !edit.contains("<b>fund"), edit);
        String delete = render(new DeletePayrollScheduleItemServlet(), "GET", "ID", id);
        assertTrue(delete.contains(shown) && !delete.contains("<b>fund"), delete);
        db.executeUpdate("insert into `payrollschedules` set `ID`=7,`DateTime`=UTC_TIMESTAMP(),`StaffID`=1,`GrossPay`=50,`TotalDeductions`=0,`UserID`=1");
        db.executeUpdate("update `payrollscheduleditems` set `Status`=1,`ScheduleID`=7");
        String slip = render(new PayrollSlipPrintServlet(), "GET", "ID", "7");
        // On the slip the escaped name is followed by a colon in a cell of its own.
        assertTrue(slip.contains("<tr><td>Tom &amp; Jerry &lt;b&gt;fund&lt;/b&gt;:</td>") && !slip.contains("<b>fund"), slip);
    }

    @Test
    void executionSchedulesTheLevelsItemsAndRegistersTheExpense() {
        db.executeUpdate("delete from `payrollitems` where `ID`>1");
        db.executeUpdate("delete from `payrollscheduleditems`");
        db.executeUpdate("delete from `payrollschedules`");
        db.executeUpdate("delete from `expensies`");
        // Records SQL that puts back the current PayrollMode and reactivates every other staff
        // member who is active now. The ID list starts with 0, so with no other active staff it
        // reads in (0) and stays valid SQL; with staff 5 and 7 active it reads in (0,5,7).
        restore = "update `companypref` set `PayrollMode`=" + value("select `PayrollMode` from `companypref`")
                + ";update `staff` set `Status`=1 where `ID` in (0" + value("select ifnull(group_concat(concat(',',`ID`) separator ''),'') from `staff` where `Status`=1 and `ID`<>1") + ")";
        db.executeUpdate("update `companypref` set `PayrollMode`=0");
        // the execution runs for every active staff member: only the fixture's stays active
        db.executeUpdate("update `staff` set `Status`=0 where `ID`<>1");
        db.executeUpdate("update `staff` set `BasicSalary`=1000,`Status`=1 where `ID`=1");
        login("10", "503", "505", "506");
        render(new PayrollItemsManagerServlet(), "POST", "rpMode", "4", "Addpayrollitem", "1", "Type", "-1", "Mode", "1", "Percent", "10", "Name", "Tax");
        String tax = value("select `ID` from `payrollitems` where `Name`='Tax'");
        // the fixture's staff 1 is on level 1, which a fresh shop doesn't have yet
        db.executeUpdate("insert into `level` set `ID`=1,`PayrollItems`='1," + tax + "',`PayrollValues`='0,10' on duplicate key update `PayrollItems`=values(`PayrollItems`),`PayrollValues`=values(`PayrollValues`)");

        // TransDate is left out, so the execution is refused before anything is written.
        String noDate = render(new PayrollExecuteServlet(), "POST", "rpMode", "4", "executepayroll", "1");
        assertTrue(noDate.contains("Date and Time not specified"), noDate);
        String out = render(new PayrollExecuteServlet(), "POST", "rpMode", "4", "executepayroll", "1", "TransDate", "2026-11-30", "RegisterExpense", "1");
        // Gross 1000 is the basic salary, and the deductions of 100 are the 10% Tax on it.
        assertEquals("1000|100", value("select concat(round(`GrossPay`),'|',round(`TotalDeductions`)) from `payrollschedules` where `StaffID`=1"), out);
        // After the execution, no scheduled item may be left without a schedule.
        assertEquals("0", value("select count(*) from `payrollscheduleditems` where `ScheduleID`=0"));
        // the net pay is registered as one expense
        assertEquals("900", value("select round(sum(`Amount`)) from `expensies`"), out);
    }

    /** A fresh "Transport" payroll item, with no scheduled items yet; returns its ID. */
    private String transportItem() {
        // Clearing every scheduled item lets the tests below read back their one new row without a
        // filter.
        db.executeUpdate("delete from `payrollitems` where `ID`>1");
        db.executeUpdate("delete from `payrollscheduleditems`");
        login("503", "504");
        render(new PayrollItemsManagerServlet(), "POST", "rpMode", "4", "Addpayrollitem", "1", "Type", "1", "Mode", "0", "Amount", "50", "Name", "Transport");
        return value("select `ID` from `payrollitems` where `Name`='Transport'");
    }

    @Test
    void chosenDateIsKeptWhenAScheduledItemIsAddedAndEdited() {
        String transport = transportItem();
        render(new AddPayrollScheduleItemServlet(), "POST", "rpMode", "4", "TransDate", "2026-03-05 10:30", "StaffID", "1", "ItemID", transport, "Amount", "50", "Qty", "1");
        // Date holds the day and Date_ the time. The posted minutes come back with seconds added,
        // so 10:30 reads 10:30:00.
        assertEquals("2026-03-05 10:30:00", value("select concat(`Date`,' ',`Date_`) from `payrollscheduleditems`"));
        String id = value("select `ID` from `payrollscheduleditems`");
        // Edit posts rpMode 5 with the row's ID, and it must replace both the day and the time.
        render(new EditPayrollScheduleItemServlet(), "POST", "rpMode", "5", "ID", id, "TransDate", "2026-04-20 09:15", "StaffID", "1", "ItemID", transport, "Amount", "50", "Qty", "1");
        assertEquals("2026-04-20 09:15:00", value("select concat(`Date`,' ',`Date_`) from `payrollscheduleditems`"));
    }

    @Test
    void aRemarkIsShownAsTypedOnTheEditAndDeletePages() {
        String transport = transportItem();
        render(new AddPayrollScheduleItemServlet(), "POST", "rpMode", "4", "StaffID", "1", "ItemID", transport, "Amount", "50", "Qty", "1", "Remark", "Tom & Jerry's <b>bonus</b>");
        String id = value("select `ID` from `payrollscheduleditems`");
        // The remark is stored exactly as typed; only the pages escape it.
        assertEquals("Tom & Jerry's <b>bonus</b>", value("select `Remark` from `payrollscheduleditems`"));
        String delete = render(new DeletePayrollScheduleItemServlet(), "GET", "ID", id);
        assertTrue(delete.contains("Tom &amp; Jerry&#39;s &lt;b&gt;bonus&lt;/b&gt;") && !delete.contains("<b>bonus"), delete);
        String edit = render(new EditPayrollScheduleItemServlet(), "GET", "ID", id);
        // On the edit page the escaped remark is the textarea's whole content and ends right
        // before its closing tag.
        assertTrue(edit.contains("Tom &amp; Jerry&#39;s &lt;b&gt;bonus&lt;/b&gt;</textarea>") && !edit.contains("<b>bonus"), edit);
    }

    @Test
    void theSchedulesSheetCountsItsSchedulesForThePager() {
        db.executeUpdate("delete from `payrollitems` where `ID`>1");
        db.executeUpdate("delete from `payrollscheduleditems`");
        db.executeUpdate("delete from `payrollschedules`");
        login("503", "506");
        // Inserts three schedules with IDs 1 to 3, each given one scheduled item of item 1 so that
        // it has something to show.
        for (int id = 1; id <= 3; id++) {
            db.executeUpdate("insert into `payrollschedules` set `ID`=" + id + ",`DateTime`=UTC_TIMESTAMP(),`StaffID`=1,`GrossPay`=100,`TotalDeductions`=0,`UserID`=1");
            db.executeUpdate("insert into `payrollscheduleditems` set `ID`=" + id + ",`Status`=1,`ScheduleID`=" + id + ",`StaffID`=1,`ItemID`=1,`Type`=1,`Amount`=100,`Qty`=1");
        }
        String sheet = render(new PayRollViewSchedulesSheetServlet(), "GET", "rpMode", "1", "maxallowedrecords", "2");
        // With maxallowedrecords at 2 the first page shows rows 1 to 2, yet the pager must still
        // count all 3 schedules.
        assertTrue(sheet.contains("Showing rows 1 to 2 of 3") && sheet.contains("out of 3"), sheet);
    }
}
