/*
 * Drives the customer and user sales-target pages over seeded sales data, then checks the stored
 * SalesTargets triple of daily, weekly and monthly amounts and the rendered tables.
 */
package app.sales;

import app.sales.target.TargetCustomerManage;
import app.sales.target.TargetCustomerView;
import app.sales.target.TargetUserManageServlet;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Sales targets of customers and users: set, list and compare with what was sold. */
class TargetJobsTest extends SalesData {

    /**
     * Each tag becomes a space and whitespace runs fold to one space, so "<td>7</td><td>Mrs" reads
     * " 7 Mrs " and a table row can be matched as a plain word sequence.
     */
    private static String text(String page) {
        return page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
    }

    @Test
    void customerTargetsAreSetListedAndComparedWithSales() {
        seed();
        invoice(81, "2026-02-03", 0);
        invoice(82, "2026-02-04", 0);
        // With every customer's targets cleared, the count below sees only what this test stores.
        db.executeUpdate("update `customers` set `SalesTargets`=NULL");
        login("114", "115");
        String page = text(render(new TargetCustomerManage(), "POST", "AddTarget", "1", "MID", "7", "Monthly", "2800"));
        // only the monthly target given: weekly and daily follow from it
        assertEquals("100,700,2800", value("select `SalesTargets` from `customers` where `ID`=7"));
        assertTrue(page.contains("7 Mrs Ada Obi Obi Stores 100.00 700.00 2800.00"), page);
        // no customer picked: nothing is stored
        render(new TargetCustomerManage(), "POST", "AddTarget", "1", "MID", "", "Daily", "5");
        // NULL rows fail the comparison, so the 1 is customer 7 alone and the post with no
        // customer added nothing.
        assertEquals("1", value("select count(*) from `customers` where `SalesTargets`!=''"));

        page = text(render(new TargetCustomerView(), "POST", "rpMode", "1", "Year", "2026", "Month", "02"));
        // two invoices of 500: 36% of the monthly 2800, 1800 still to go; week 1 beats its 700
        assertTrue(page.contains("7 Obi Stores 2,800.00 1,000.00 36 1,800.00 700.00 100.00"), page);
        // The closing 143 is the 1000 sold against the weekly 700, rounded: 1000 / 700 = 142.9.
        assertTrue(page.contains("0.00 0.00 500.00 500.00 0.00 0.00 0.00 143"), page);
    }

    @Test
    void userTargetsDeriveTheMissingPeriodsAndClearOnZero() {
        seed();
        login("116");
        render(new TargetUserManageServlet(), "POST", "AddTarget", "1", "MID", "1", "Weekly", "700");
        // Weekly 700 gives daily 700 / 7 = 100 and monthly 700 × 4 = 2800.
        assertEquals("100,700,2800", value("select `SalesTargets` from `users` where `UID`=1"));
        render(new TargetUserManageServlet(), "POST", "updateTarget", "1", "MID", "1", "Daily", "50");
        // Daily 50 recomputes the rest: 50 × 7 = 350 weekly, 350 × 4 = 1400 monthly.
        assertEquals("50,350,1400", value("select `SalesTargets` from `users` where `UID`=1"));
        String page = render(new TargetUserManageServlet(), "POST", "updateTarget", "1", "MID", "1", "Daily", "0");
        assertEquals("", value("select `SalesTargets` from `users` where `UID`=1"));
        assertFalse(text(page).contains("350.00"), page);
    }
}
