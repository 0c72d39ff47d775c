/*
 * Renders the invoice and quotation report servlets over a February window and compares their
 * visible text. twoInvoicesAndAQuotation seeds invoices 41 and 42 at 500 each, with 500 paid on
 * the second. It also adds quotation 31 with one service line at 100, and most tests start from
 * this data. Pages pass through text() so the assertions can read cells in order, while amounts
 * keep their &#36; entity. Each expected figure is a sum over those rows, such as 1,000.00 for the
 * two invoice totals.
 */
package app.sales;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Viewing invoices and quotations, their items, the item profit and the invoice breakdown. */
class InvoiceViewsTest extends SalesData {

    /**
     * rpMode 1 with start and stop dates that span February, the month all the seeded documents
     * fall in.
     */
    private static final String[] FEB = {"rpMode", "1", "startDate", "2026-02-01", "stopDate", "2026-02-28"};

    /**
     * Tags become spaces and runs of whitespace shrink to one space, so cells read as a single
     * line; for example <td>41</td><td>x</td> turns into 41 x, and entities such as &#36; are left
     * as they are.
     */
    private static String text(String page) {
        return page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
    }

    private void twoInvoicesAndAQuotation() {
        seed();
        invoice(41, "2026-02-10", 0);
        invoice(42, "2026-02-11", 500);
        // Quotation 31 spans three tables, all keyed by 31: its header in invoicep, its customer
        // row in invoicep_cust and one service line of 100 in servicesitemsp.
        db.executeUpdate("insert into `invoicep` set `ID`=31,`DateTime`='2026-02-10',`DateTime_`='10:00:00',`CustomerID`=7,`CustomerIDA`='0',`Total`=500,`UserID`=1,`LocationID`=1,`ToGCRate`=1,`Notes`='quote'");
        db.executeUpdate("insert into `invoicep_cust` set `__ID`=31");
        db.executeUpdate("insert into `servicesitemsp` set `PInvoiceID`=31,`ServiceID`=5,`Qty`=1,`UnitPrice`=100,`UnitPriceA`=100");
    }

    @Test
    void invoicesAndQuotationsAreListedWithTheirTotals() {
        twoInvoicesAndAQuotation();
        login("13", "15", "244");
        String page = text(render(new SalesInvoiceView(), "POST", FEB));
        // Invoice 41 shows a 500 total with nothing paid, and the totals line adds both invoices:
        // 500 + 500 for the total and 0 + 500 for the amount paid.
        assertTrue(page.contains("41 2026-02-10 10:00 Obi Stores /Mrs Ada Obi &#36;500.00 &#36;0.00"), page);
        assertTrue(page.contains("Total Records: 2.00 Sum (Total): &#36;1,000.00 Sum (Paid): &#36;500.00"), page);
        // An ID that matches no invoice gives no rows, even inside the date window.
        page = text(render(new SalesInvoiceView(), "POST", "rpMode", "1", "ID", "999", "startDate", "2026-02-01", "stopDate", "2026-02-28"));
        assertFalse(page.contains("Obi Stores"), page);
        // a user kept to locations 1-3 who picks 2 and 3 sees invoice 42 only; a pick beyond them falls back to all three
        db.executeUpdate("replace into `off_locations` set `ID`=2,`Name`='Branch'");
        db.executeUpdate("update `invoice` set `LocationID`=2 where `ID`=42");
        login("13", "15", "244", "35");
        ac.allowedLocations = "1,2,3";
        page = text(render(new SalesInvoiceView(), "POST", "rpMode", "1", "LocationID", "2,3", "startDate", "2026-02-01", "stopDate", "2026-02-28"));
        assertTrue(page.contains("Total Records: 1.00 Sum (Total): &#36;500.00"), page);
        // Location 9 is outside 1,2,3, so the whole pick is dropped and not just the 9.
        page = text(render(new SalesInvoiceView(), "POST", "rpMode", "1", "LocationID", "2,9", "startDate", "2026-02-01", "stopDate", "2026-02-28"));
        assertTrue(page.contains("Total Records: 2.00"), page);
        // The quotation list shows quotation 31 alone, with its date, times, user and note.
        page = text(render(new SalesInvoiceViewServlet(), "POST", FEB));
        assertTrue(page.contains("31 2026-02-10 10:00 10:00 Obi Stores /Mrs Ada Obi &#36;500.00 1 : Tess quote Total Records: 1.00"), page);
    }

    @Test
    void invoiceNotesAreShownAsTextInTheList() {
        seed();
        invoice(41, "2026-02-10", 0);
        // The note holds an ampersand and a tag, neither of which may reach the page as markup.
        db.executeUpdate("update `invoice` set `Notes`='Tom & Jerry <b>' where `ID`=41");
        login("13", "15", "244");
        String page = render(new SalesInvoiceView(), "POST", FEB);
        // The raw page is checked, without text(), so that the escaping itself is visible.
        assertTrue(page.contains("<td>Tom &amp; Jerry &lt;b&gt;</td>"), page);
    }

    @Test
    void anInvoiceWithoutNotesIsListedForAUserWhoMaySeeEditHistory() {
        seed();
        invoice(41, "2026-02-10", 0);
        // A NULL note combined with module 220 in the login must not stop the row from being
        // listed.
        db.executeUpdate("update `invoice` set `Notes`=NULL where `ID`=41");
        login("13", "15", "220", "244");
        String page = text(render(new SalesInvoiceView(), "POST", FEB));
        assertTrue(page.contains("41 2026-02-10 10:00 Obi Stores"), page);
    }

    @Test
    void aVatInclusiveQuotationIsShownInTheSessionCurrency() {
        twoInvoicesAndAQuotation();
        // The expected 1,100.00 equals the 500 total plus 50 VAT, multiplied by the ToGCRate of 2.
        db.executeUpdate("update `invoicep` set `VatInclusive`=1,`Vat`=50,`ToGCRate`=2 where `ID`=31");
        login("13", "15", "244");
        ac.putSetting("TaxEnabled", "1");
        String page = text(render(new SalesInvoiceViewServlet(), "POST", "rpMode", "1", "CurrencyOption", "1", "startDate", "2026-02-01", "stopDate", "2026-02-28"));
        assertTrue(page.contains("Sum (Total): &#36;1,100.00"), page);
    }

    @Test
    void editHistoryIsShownForSeveralPickedLocations() {
        seed();
        db.executeUpdate("insert into `invoice_e` set `ID`=41,`EditSN`=1,`Reason`='wrong qty',`CustomerID`=7,`UserID`=1,`LocationID`=1,`Currency`=0,`Total`=500,`Vat`=0,`Paid`=0");
        login("220", "244", "35");
        // LocationID carries two comma-separated picks, and the edit row stored at location 1 must
        // still appear.
        String page = text(render(new SalesInvoiceViewHistoryServlet(), "POST", "rpMode", "1", "ID", "41", "LocationID", "1,2"));
        assertTrue(page.contains("1 wrong qty &#36;500.00 &#36;0.00"), page);
    }

    @Test
    void invoiceItemsAreListedAndSummed() {
        twoInvoicesAndAQuotation();
        login("13", "15", "244");
        String page = text(render(new SalesInvoiceItemsServlet(), "POST", FEB));
        // Invoice 42's juice line lists customer, date, product, 2 bottles at 200 and an amount of
        // 2 × 200 = 400, ending with the warehouse.
        assertTrue(page.contains("42 Obi Stores /Mrs Ada Obi 2026-02-11 Mango Juice 2 btl &#36;200.00 &#36;400.00 4 3 Main Store"), page);
        // Two juice lines of 2 bottles each make a quantity of 4 and an amount of 800.
        assertTrue(page.contains("Total Records: 2 Sum (Qty): 4.00 Sum (Amount): &#36;800.00"), page);
        page = text(render(new InvoiceItemsServlet2(), "POST", FEB));
        // These figures match one service line of quantity 1 at 100 on each of the two invoices: 2
        // rows, quantity 2, amount 200.
        assertTrue(page.contains("Total Records: 2.00 Sum (Qty): 2.00 Sum (Amount): &#36;200.00"), page);
        page = text(render(new InvoiceItemsServlet(), "POST", FEB));
        // This list shows the quotation's service line, Delivery, at 100.
        assertTrue(page.contains("31 Obi Stores /Mrs Ada Obi 2026-02-10 10:00 Delivery 1.00 &#36;100.00 &#36;100.00 5"), page);
    }

    @Test
    void itemProfitAndBreakdownAddUpTheInvoices() {
        twoInvoicesAndAQuotation();
        login("105", "146", "244");
        String page = text(render(new SalesInvoiceViewItemsProfit(), "POST", FEB));
        // Per line: cost 120 and price 200, amount 2 × 200 = 400, cost 2 × 120 = 240, and margin
        // 400 − 240 = 160.
        assertTrue(page.contains("Mango Juice 2 btl &#36;120.00 &#36;200.00 &#36;400.00 &#36;240.00 &#36;160.00"), page);
        // Across both invoices the cost comes to 480 and the margin to 320.
        assertTrue(page.contains("Sum (Cost Price): &#36;480.00 Sum (Profit Margin): &#36;320.00"), page);
        page = text(render(new SalesInvoiceViewBreakdownServlet(), "POST", FEB));
        // Both invoices share one location and one hour, so each breakdown has a single 1,000.00
        // row.
        assertTrue(page.contains("Office Location Amount Head Office &#36;1,000.00"), page);
        assertTrue(page.contains("Hour Amount 10AM &#36;1,000.00"), page);
    }
}
