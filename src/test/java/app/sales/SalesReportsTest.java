/*
 * Renders the sales summary, invoice aging, location and user target, and receipt breakdown
 * reports over seeded invoices and receipts. Each report's output is matched as text flattened by
 * text. Each test seeds, adds its own rows and logs in with the rights its report needs. The
 * location target test first stores a target through the manage page, then reads it back in the
 * view.
 */
package app.sales;

import app.sales.target.TargetLocationManageServlet;
import app.sales.target.TargetLocationViewServlet;
import app.sales.target.TargetUserViewServlet;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SalesReportsTest extends SalesData {

    private static String text(String page) {
        return page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
    }

    @Test
    void salesSummaryTotalsProductsAndServices() {
        seed();
        invoice(51, "2026-02-10", 0);
        invoice(52, "2026-02-11", 0);
        login("497");
        String page = text(render(new SalesSummaryServlet(), "POST", "rpMode", "1", "startDate", "2026-02-01", "stopDate", "2026-02-28"));
        // Two invoices of 2 juices at 200 each: 4 units and 800.
        assertTrue(page.contains("Mango Juice 4 btl 200.00 800.00 2 Totals: 4.00 800.00"), page);
        // One delivery at 100 on each invoice: 2 units and 200.
        assertTrue(page.contains("Delivery 2.00 100.00 200.00 2 Totals: 2.00 200.00"), page);
    }

    @Test
    void agingListsUnpaidInvoicesPastDue() {
        seed();
        invoice(61, "2026-01-05", 0);
        login("13");
        String page = text(render(new InvoiceAgingSummaryServlet(), "POST", "rpMode", "1", "CurrentDate", "2026-01-20", "DaysPast", "30", "GroupDays", "7"));
        // due on the 5th, 15 days late on the 20th
        assertTrue(page.contains("7 Obi Stores /Mrs Ada Obi &#36;0.00 &#36;0.00 &#36;500.00 &#36;0.00"), page);
    }

    @Test
    void locationTargetsCompareSalesWithTargets() {
        seed();
        invoice(71, "2026-02-03", 0);
        login("223", "224", "225");
        // only the monthly target given: daily and weekly are derived from it
        render(new TargetLocationManageServlet(), "POST", "AddTarget", "1", "LocationID", "1", "Monthly", "3080");
        // The stored values keep the ratios 3080 = 4 × 770 and 770 = 7 × 110.
        assertEquals("110,770,3080", value("select `SalesTargets` from `off_locations` where `ID`=1"));
        String page = text(render(new TargetLocationViewServlet(), "POST", "rpMode", "1", "Year", "2026", "Month", "02"));
        // monthly target 3080, achieved 500 (one invoice on Tuesday the 3rd)
        assertTrue(page.contains("1 Head Office 3080.00 500.00"), page);
        assertTrue(page.contains("Tue 03"), page);
    }

    @Test
    void userTargetsAreComparedWithSales() {
        seed();
        invoice(81, "2026-02-04", 0);
        login("116", "117");
        // Stored in the same daily, weekly, monthly order as the location target above.
        db.executeUpdate("update `users` set `SalesTargets`='100,700,2800' where `UID`=1");
        String page = text(render(new TargetUserViewServlet(), "POST", "rpMode", "1", "Year", "2026", "Month", "02"));
        // monthly 2800, achieved 500 (18%), 2300 to go
        assertTrue(page.contains("1 Mr Tess Tester 2,800.00 500.00 18 2,300.00 700.00 100.00"), page);
    }

    @Test
    void giftVoucherReceiptsHaveTheirOwnLineInTheReceiptBreakdownAndSummary() {
        seed();
        // a bank transfer of 50 (mode 1, sub-type 2) and a gift-voucher payment of 30 (mode 3)
        for (String r : new String[] {"`ID`=1,`Amount`=50,`PaymentMode`=1,`BankPType`=2", "`ID`=2,`Amount`=30,`PaymentMode`=3,`BankPType`=0"}) {
            // Both receipts share the customer, the category and a date inside the reported range.
            db.executeUpdate("insert into `receipts` set " + r + ",`CustomerID`=7,`CustomerIDA`=0,`Currency`=0,`ToGCRate`=1,`UserID`=1,`LocationID`=1,`CategoryID`=23,`SubCategoryID`=39,`DateTime`='2026-02-10',`DateTime_`='10:00:00'");
        }
        login("17", "244");
        String page = text(render(new SalesReceiptViewBreakdown(), "POST", "rpMode", "1", "startDate", "2026-02-01", "stopDate", "2026-02-28"));
        assertTrue(page.contains("Bank-Transfer &#36;50.00"), page);
        assertTrue(page.contains("Gift-Voucher &#36;30.00"), page);
        login("497");
        page = text(render(new SalesSummaryServlet(), "POST", "rpMode", "1", "startDate", "2026-02-01", "stopDate", "2026-02-28"));
        // The sales summary shows the same two payment lines as the breakdown.
        assertTrue(page.contains("Bank-Transfer &#36;50.00"), page);
        assertTrue(page.contains("Gift-Voucher &#36;30.00"), page);
    }
}
