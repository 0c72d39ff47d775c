/*
 * Checks three dashboard widgets by seeding rows, rendering each page and searching its HTML.
 * Birthdays are split into a Today table and a This Month table. The supplier ranking sums intakes
 * from the product table and the raw-material table. A bank account row shows its balance. Two
 * tests delete their seeded rows before asserting, so a failing assertion still leaves the tables
 * as they were.
 */
package app.dashboard;

import app.PageHarness;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.ZoneOffset;

import static org.junit.jupiter.api.Assertions.*;

class DashboardWidgetsTest extends PageHarness {

    @Test
    void staffBirthdaysListTodayAndTheRestOfTheMonth() {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // Day 1 of this month, or day 2 when today is the 1st, so Chidi's birthday falls in this
        // month but never today. On the 15th it gives the 1st; on the 1st it gives the 2nd.
        LocalDate sameMonth = today.withDayOfMonth(today.getDayOfMonth() == 1 ? 2 : 1);
        // Clears these IDs first so the inserts below do not meet rows left by an earlier run.
        db.executeUpdate("delete from `staff` where `ID` between 9101 and 9104");
        String[][] people = {
                {"9101", "Ada", today.minusYears(30).toString()},
                {"9102", "Bola", today.minusYears(41).toString()},
                {"9103", "Chidi", sameMonth.minusYears(25).toString()},
                {"9104", "Dayo", today.plusMonths(6).minusYears(20).toString()}};
        for (String[] p : people) {
            db.executeUpdate("insert into `staff` set `ID`=" + p[0] + ",`LocationID`=1,`DeptID`=1,`Title`='',`FirstName`='" + p[1]
                    + "',`LastName`='Okafor',`Status`=1,`DateOfBirth`='" + p[2] + "'");
        }
        login("173");
        String page = render(new StaffBirthDayDashboard(), "GET");
        // Takes the text between the two headings; both must be present with Today first, or
        // substring throws.
        String todayTable = page.substring(page.indexOf("Today"), page.indexOf("This Month"));
        assertTrue(todayTable.contains("Ada Okafor") && todayTable.contains("Bola Okafor"), page);
        assertFalse(todayTable.contains("Chidi"), page);
        String monthTable = page.substring(page.indexOf("This Month"));
        assertTrue(monthTable.contains("Chidi Okafor"), page);
        // Dayo's birthday is six months away, so it must appear in neither table.
        assertFalse(page.contains("Dayo"), page);
    }

    @Test
    void supplierRankingAddsProductAndRawMaterialIntakes() {
        db.executeUpdate("replace into `suppliers` set `ID`=9201,`CompanyName`='Adebayo Farms'");
        for (String t : new String[]{"stockintakes", "stockintakes_rawm"}) {
            db.executeUpdate("replace into `" + t + "_b` set `ID_`=9201,`SupplierID`=9201,`DatePurchased`=UTC_DATE() + interval 1 day");
            db.executeUpdate("replace into `" + t + "` set `ID`=9201,`BatchID`=9201");
        }
        login("45", "107");
        loadCompanySettings("`BuySellProducts`=1", "`BuySellProducts`=0");
        String page = render(new DashGenStatistics(), "GET", "Duration", "3");
        for (String t : new String[]{"stockintakes", "stockintakes_rawm"}) {
            db.executeUpdate("delete from `" + t + "_b` where `ID_`=9201");
            db.executeUpdate("delete from `" + t + "` where `ID`=9201");
        }
        db.executeUpdate("delete from `suppliers` where `ID`=9201");
        // One intake in each of the two tables gives supplier 9201 a count of 2.
        assertTrue(page.contains("<td>9201</td><td>Adebayo Farms</td><td>2"), page);
    }

    @Test
    void bankBalanceShowsItsFigure() {
        db.executeUpdate("replace into `bankacc` set `ID`=701,`BankName`='Zenith',`AccNumber`='0701',`Currency`=0,`CurrentBal`=5150,`Status`=1");
        login("7");
        String page = render(new BankAccViewServlet(), "GET");
        db.executeUpdate("delete from `bankacc` where `ID`=701");
        // The balance prints as a double, 5150.0, just before the account number cell.
        assertTrue(page.contains(" 5150.0</td><td>0701</td>"), page);
    }
}
