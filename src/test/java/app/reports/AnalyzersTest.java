/*
 * Checks three report pages against rows inserted directly: bank withdrawals summed and counted
 * per day, expenses grouped by hour, and a payment summary where one receipt settles two invoices.
 * Each test removes its own rows before inserting them. Two of the tests delete their rows again
 * right after rendering and before asserting, so a failing assertion does not leave that data
 * behind.
 */
package app.reports;

import app.PageHarness;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.ZoneOffset;

import static org.junit.jupiter.api.Assertions.*;

class AnalyzersTest extends PageHarness {

    /**
     * Inserts a withdrawal on bank account 1 at 10:30, in currency 1 at rate 1, so the amounts
     * appear unconverted.
     */
    private void withdraw(int id, String date, double amount) {
        db.executeUpdate("insert into `bankwithdraws` set `ID`=" + id + ",`BankAccID`=1,`Amount`=" + amount
                + ",`Currency`=1,`ToGCRate`=1,`DateTime`='" + date + "',`DateTime_`='10:30:00',`LocationID`=1");
    }

    @Test
    void bankWithdrawAnalyzerSumsEachDayAndThePeriod() {
        // Dates come from the UTC clock with the later day set to yesterday, so both days lie
        // before today whenever the test runs.
        LocalDate day2 = LocalDate.now(ZoneOffset.UTC).minusDays(1), day1 = day2.minusDays(1);
        db.executeUpdate("delete from `bankwithdraws`");
        withdraw(1, day1.toString(), 100);
        withdraw(2, day1.toString(), 250);
        withdraw(3, day2.toString(), 50);
        // A withdrawal five days before the period starts, which must stay out of every total.
        withdraw(4, day1.minusDays(5).toString(), 999);
        login("547");
        String page = render(new BankWithdrawAnalyzerServlet(), "GET", "rpMode", "1", "startDate", day1.toString(),
                "stopDate", day2.toString(), "Grouping", "0", "DType", "0");
        // Day one sums 100 + 250 = 350 and day two holds 50; the period total 400 must appear as
        // well.
        assertTrue(page.contains("<td>" + day1 + "</td><td>350.00</td>"), page);
        assertTrue(page.contains("<td>" + day2 + "</td><td>50.00</td>"), page);
        assertTrue(page.contains("400.00"), page);
        assertFalse(page.contains("999"), page);

        // DType 1 switches from sums to counts, so day one's two withdrawals show as 2.00.
        String events = render(new BankWithdrawAnalyzerServlet(), "GET", "rpMode", "1", "startDate", day1.toString(),
                "stopDate", day2.toString(), "Grouping", "0", "DType", "1");
        assertTrue(events.contains("Events") && events.contains("<td>" + day1 + "</td><td>2.00</td>"), events);
    }

    @Test
    void receiptsVersusExpensesByHour() {
        db.executeUpdate("delete from `expensies` where `ID` between 701 and 703");
        // Each row holds an id, a registration time and an amount; the two rows at 9 o'clock add
        // up to 120 + 30 = 150.
        String[][] rows = {{"701", "09:15:00", "120"}, {"702", "09:40:00", "30"}, {"703", "14:05:00", "50"}};
        for (String[] r : rows) {
            db.executeUpdate("insert into `expensies` set `ID`=" + r[0] + ",`DateTime`='2021-03-04',`DateTimeRegistered_`='" + r[1]
                    + "',`Amount`=" + r[2] + ",`Currency`=0,`ToGCRate`=1,`LocationID`=1");
        }
        login("70");
        // Grouping 7 buckets by hour, so 09:15 and 09:40 both land in the 09:00 row, which reads
        // 0.00 and then 150.00.
        String page = render(new CashInExpenseAnalyzerServlet(), "GET", "rpMode", "1", "startDate", "2021-03-04",
                "stopDate", "2021-03-04", "Grouping", "7", "DType", "0");
        db.executeUpdate("delete from `expensies` where `ID` between 701 and 703");
        assertTrue(page.contains("<td>2021-03-04 09:00</td><td>0.00</td><td>150.00</td>"), page);
        assertTrue(page.contains("<td>2021-03-04 14:00</td><td>0.00</td><td>50.00</td>"), page);
    }

    @Test
    void paymentSummaryCountsAReceiptThatSettlesTwoInvoicesOnce() {
        db.executeUpdate("delete from `invoice` where `DateTime`='2021-03-05'");
        db.executeUpdate("delete from `receipts` where `ID`=801");
        // Receipt 801 for 150 settles invoice 801 (100) and invoice 802 (50), both linked through
        // their ReceiptID.
        db.executeUpdate("insert into `receipts` set `ID`=801,`Amount`=150,`Currency`=0,`PaymentMode`=0,`DateTime`='2021-03-05',`LocationID`=1");
        for (String[] i : new String[][]{{"801", "100"}, {"802", "50"}}) {
            db.executeUpdate("insert into `invoice` set `ID`=" + i[0] + ",`Total`=" + i[1] + ",`Currency`=0,`ToGCRate`=1,`ReceiptID`=801,"
                    + "`DateTime`='2021-03-05',`DateTime_`='09:00:00',`LocationID`=1");
        }
        login("146");
        String page = render(new InvoicePaymentSummaryServlet(), "GET", "rpMode", "1", "startDate", "2021-03-05", "stopDate", "2021-03-05");
        db.executeUpdate("delete from `invoice` where `DateTime`='2021-03-05'");
        db.executeUpdate("delete from `receipts` where `ID`=801");
        // The receipt's 150 must appear once rather than once per invoice (which would give 300),
        // so the row reads 150.00 three times and 0.00.
        assertTrue(page.contains("&#36;150.00</a></td><td>&#36;150.00</td><td>&#36;150.00</td><td>&#36;0.00</td>"), page);
    }
}
