/*
 * Drives the item-level sales pages through the SalesData render helper against a seeded database,
 * then checks the rendered text or the rows left behind. Each test first calls seed. It then adds
 * invoices through invoice, or quotations through the local proforma helper, and logs in with the
 * numbered rights the page needs before rendering. Report pages are matched on text flattened by
 * text, so each expected string is the cells of a row joined by single spaces. The quotation edit
 * tests instead query the item tables after each post to see what was saved, kept or refused.
 */
package app.sales;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Sold items and item performance, proforma invoice items, summaries and edit, and the waybill. */
class ItemReportsJobsTest extends SalesData {

    /**
     * Replaces each tag with a space, then collapses every run of whitespace into one space. For
     * example, "<td>3</td>\n<td>Mango Juice</td>" becomes " 3 Mango Juice ", so the assertions can
     * match a table row as a plain phrase whatever its markup or line breaks.
     */
    private static String text(String page) {
        return page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
    }

    /** A proforma invoice for customer 7: 2 juices at 200 and one delivery at 100. */
    void proforma(int id, String date) {
        // The header total of 500 equals the lines inserted below: 2 × 200 for the juice plus 1 ×
        // 100 for the delivery.
        db.executeUpdate("insert into `invoicep` set `ID`=" + id + ",`DateTime`='" + date + "',`DateTime_`='10:00:00',`CustomerID`=7,`CustomerIDA`='0',`Total`=500,`UserID`=1,`LocationID`=1,`ToGCRate`=1,`Notes`='quote'");
        // A matching invoicep_cust row keyed by the same id goes in with each header.
        db.executeUpdate("insert into `invoicep_cust` set `__ID`=" + id);
        // Stock 4 is quoted at 200 in both UnitPrice and UnitPriceA; the edit tests later compare
        // these two columns to see which price was kept.
        db.executeUpdate("insert into `productsitemsp` set `PInvoiceID`=" + id + ",`StockID`=4,`Qty`=2,`UnitPrice`=200,`UnitPriceA`=200");
        db.executeUpdate("insert into `servicesitemsp` set `PInvoiceID`=" + id + ",`ServiceID`=5,`Qty`=1,`UnitPrice`=100,`UnitPriceA`=100");
    }

    @Test
    void soldItemsAndItemPerformanceAddUpTheInvoices() {
        seed();
        // Two invoices fall inside the reported range and the third lies after the stop date, so
        // the totals below cover two invoices only.
        invoice(51, "2026-02-10", 0);
        invoice(52, "2026-02-11", 0);
        invoice(53, "2026-03-01", 0);
        login("13", "146");
        String page = text(render(new SoldItemsSummaryServlet(), "POST", "rpMode", "1", "startDate", "2026-02-01", "stopDate", "2026-02-28"));
        // Each in-range invoice sells 2 juices at 200, so 2 + 2 = 4 bottles and 4 × 200 = 800; the
        // third invoice adds nothing.
        assertTrue(page.contains("3 Mango Juice 4 btl 4 btl 800.00 Totals: 4.00 800.00"), page);
        page = text(render(new ItemPerformanceLocationServlet(), "POST", "rpMode", "1", "Limit", "10", "startDate", "2026-02-01", "stopDate", "2026-02-28"));
        // Each item shows its quantity, amount and the number of invoices it appears on: the juice
        // at 4 and 800 on 2 invoices, the delivery at 2 and 200 on 2 invoices. The leading 1 and 0
        // match the product and service type codes used in the edit items below.
        assertTrue(page.contains("1-3 Mango Juice 4.00 &#36;800.00 2 0-5 Delivery 2.00 &#36;200.00 2"), page);
        // no limit given: the page runs "limit 0" and shows no table
        page = text(render(new ItemPerformanceLocationServlet(), "POST", "rpMode", "1", "startDate", "2026-02-01", "stopDate", "2026-02-28"));
        assertFalse(page.contains("Mango Juice"), page);
    }

    @Test
    void proformaItemsAreListedAndSummed() {
        seed();
        // Two quotations inside the range, each with 2 juices and 1 delivery, so every sum below
        // is doubled.
        proforma(31, "2026-02-10");
        proforma(32, "2026-02-11");
        login("15");
        String page = text(render(new PInvoiceViewItemsServlet(), "POST", "rpMode", "1", "startDate", "2026-02-01", "stopDate", "2026-02-28"));
        // The line amount 400.00 is the quantity 2 times the unit price 200.00.
        assertTrue(page.contains("31 Obi Stores /Mrs Ada Obi 2026-02-10 Mango Juice 2 btl &#36;200.00 &#36;400.00 4 3 Main Store"), page);
        // Only the two juice lines are counted here: 2 + 2 = 4 units and 400 + 400 = 800. The
        // delivery lines are left to the service summary further down.
        assertTrue(page.contains("Total Records: 2 Sum (Qty): 4.00 Sum (Amount): &#36;800.00"), page);
        page = text(render(new PInvoiceItemsSummaryServlet(), "POST", "rpMode", "1", "startDate", "2026-02-01", "stopDate", "2026-02-28"));
        assertTrue(page.contains("3 Mango Juice 4 btl 4 btl 800.00"), page);
        page = text(render(new InvoiceItemsSummaryServlet2(), "POST", "rpMode", "1", "startDate", "2026-02-01", "stopDate", "2026-02-28"));
        // The figures 2.00 and 200.00 equal the two quotations' delivery lines added together, 1 ×
        // 100 each.
        assertTrue(page.contains("5 Delivery 2.00 200.00"), page);
    }

    @Test
    void editingAProformaReplacesItsItems() {
        seed();
        proforma(33, "2026-12-10");
        login("230", "149");
        // Sets the revertion limit that the edit is checked against, for this test only.
        ac.putSetting("InvoiceRevertionLimit", "30");
        // the form of a quotation written without a valid-till date
        String form = text(render(new PInvoiceEditServlet(), "GET", "ID", "33"));
        assertTrue(form.contains("Quotation ID: 33 Customer ID: 7"), form);
        // type, stock/service id, qty, price, taxable, price after level, item discount, note
        String items = "1\n4\n3\n200\n0\n200\n0\n_\n0\n5\n2\n100\n0\n100\n0\nfast_";
        // Replacing "\n3\n200" hits only the juice item and turns its quantity into 0, which the
        // page refuses.
        String page = render(new PInvoiceEditServlet(), "POST", "ID", "33", "rpMode", "4", "revertinvoice", "1", "Reason", "more juice", "ItemsData", items.replace("\n3\n200", "\n0\n200"));
        assertTrue(page.contains("Quantity not provided"), page);
        // The stored juice quantity is still the original 2, so a refused post leaves the items
        // untouched.
        assertEquals("2", value("select sum(`Qty`) from `productsitemsp` where `PInvoiceID`=33"));

        render(new PInvoiceEditServlet(), "POST", "ID", "33", "rpMode", "4", "revertinvoice", "1", "Reason", "more juice", "ItemsData", items);
        // The juice now reads 3 and the delivery 2 with its note, as posted.
        assertEquals("3 2 fast", value("select concat(p.`Qty`,' ',s.`Qty`,' ',s.`Note`) from `productsitemsp` p,`servicesitemsp` s where p.`PInvoiceID`=33 and s.`PInvoiceID`=33"));
        // The new total is 3 × 200 + 2 × 100 = 800.
        assertEquals("800", value("select round(`Total`) from `invoicep` where `ID`=33"));
    }

    @Test
    void aProformaEditedWithoutThePriceRightKeepsTheStoredAndListPrices() {
        seed();
        proforma(34, "2026-12-10");
        // Adds stock 6 of the same product with a list price of 250, so a line added during the
        // edit can be checked against that price.
        db.executeUpdate("replace into `stocks` set `ID`=6,`PID`=3,`WID`=1,`UnitsInStock`=10,`SellingPrice`=250,`UnitCostPrice`=120,`ToGCRate`=1,`PriceVariations`='',`SupplierID`=1");
        login("230", "149");
        ac.putSetting("InvoiceRevertionLimit", "30");
        // the page shows the prices read-only; the juice quoted at 200 and a new stock line (list price 250) come back at 1 each
        String items = "1\n4\n3\n1\n0\n1\n0\n_\n1\n6\n1\n1\n0\n1\n0\n_\n0\n5\n2\n100\n0\n100\n0\nfast_";
        String page = render(new PInvoiceEditServlet(), "POST", "ID", "34", "rpMode", "4", "revertinvoice", "1", "Reason", "more juice", "ItemsData", items);
        // Without the price right, the typed 1s are ignored. Stock 4 keeps its quoted 200 and
        // stock 6 takes its list price of 250, in both price columns.
        assertEquals("4:200:200,6:250:250", value("select group_concat(concat(`StockID`,':',round(`UnitPriceA`),':',round(`UnitPrice`)) order by `StockID`) from `productsitemsp` where `PInvoiceID`=34"), page);
        // The total is worked from the kept prices: 3 × 200 + 1 × 250 + 2 × 100 = 1050.
        assertEquals("1050", value("select round(`Total`) from `invoicep` where `ID`=34"));
        // a user with the price-edit right saves the price typed
        login("230", "149", "112");
        ac.putSetting("InvoiceRevertionLimit", "30");
        // Only stock 4 is posted, at qty 3 and price 150, so the total becomes 3 × 150 = 450.
        render(new PInvoiceEditServlet(), "POST", "ID", "34", "rpMode", "4", "revertinvoice", "1", "Reason", "cheaper", "ItemsData", "1\n4\n3\n150\n0\n150\n0\n_");
        assertEquals("4:150:150", value("select group_concat(concat(`StockID`,':',round(`UnitPriceA`),':',round(`UnitPrice`))) from `productsitemsp` where `PInvoiceID`=34"));
        assertEquals("450", value("select round(`Total`) from `invoicep` where `ID`=34"));
        // where wholesale breaks reprice a line in the page, the page's price stands
        login("230", "149");
        ac.putSetting("InvoiceRevertionLimit", "30");
        ac.putSetting("AllowWholeSalePriceSwitching", "1");
        render(new PInvoiceEditServlet(), "POST", "ID", "34", "rpMode", "4", "revertinvoice", "1", "Reason", "bulk", "ItemsData", "1\n4\n30\n140\n0\n140\n0\n_");
        assertEquals("4:140:140", value("select group_concat(concat(`StockID`,':',round(`UnitPriceA`),':',round(`UnitPrice`))) from `productsitemsp` where `PInvoiceID`=34"));
    }

    @Test
    void aProformaEditLedFromAnotherSiteIsDiscarded() {
        seed();
        proforma(35, "2026-12-10");
        login("230", "149");
        ac.putSetting("InvoiceRevertionLimit", "30");
        // the edit form's own post carries the session token; a request led from another site does not
        var forged = request("GET", "ID", "35", "rpMode", "5", "revertinvoice", "1", "Reason", "none", "ItemsData", "1\n4\n9\n200\n0\n200\n0\nrush_");
        forged.removeParameter(ac.csrfTokenName);
        String page = render(new PInvoiceEditServlet(), forged);
        assertTrue(page.contains("session token is missing or invalid"), page);
        // The quantity is still 2 and the note is empty (the concat gives "2 "), so nothing from
        // the forged request was saved.
        assertEquals("2 ", value("select concat(round(`Qty`),' ',`Note`) from `productsitemsp` where `PInvoiceID`=35"));
        // The same items sent as a normal post, which carries the token, are saved: qty 9 with the
        // note rush.
        render(new PInvoiceEditServlet(), "POST", "ID", "35", "rpMode", "5", "revertinvoice", "1", "Reason", "more", "ItemsData", "1\n4\n9\n200\n0\n200\n0\nrush_");
        assertEquals("9 rush", value("select concat(round(`Qty`),' ',`Note`) from `productsitemsp` where `PInvoiceID`=35"));
    }

    @Test
    void aProformaItemNoteIsSavedAsTyped() {
        seed();
        proforma(36, "2026-12-10");
        login("230", "149");
        ac.putSetting("InvoiceRevertionLimit", "30");
        // Posts notes holding an apostrophe, an ampersand and a comma, on both a product line and
        // a service line.
        render(new PInvoiceEditServlet(), "POST", "ID", "36", "rpMode", "5", "revertinvoice", "1", "Reason", "notes",
                "ItemsData", "1\n4\n2\n200\n0\n200\n0\nfor O'Neil & Sons_\n0\n5\n1\n100\n0\n100\n0\nback door, O'Neil's yard_");
        // Both notes come back from the database exactly as typed.
        assertEquals("for O'Neil & Sons|back door, O'Neil's yard", value("select concat(p.`Note`,'|',s.`Note`) from `productsitemsp` p,`servicesitemsp` s where p.`PInvoiceID`=36 and s.`PInvoiceID`=36"));
        String form = render(new PInvoiceEditServlet(), "GET", "ID", "36");
        // The edit form escapes the note inside its value attribute: the apostrophe as &#39; and
        // the ampersand as &amp;.
        assertTrue(form.contains("value=\"for O&#39;Neil &amp; Sons\""), form);
    }

    @Test
    void waybillListsTheInvoicedGoods() {
        seed();
        invoice(54, "2026-02-10", 0);
        login("78");
        String page = text(render(new WayBillPrinterServlet(), "GET", "ID", "54"));
        assertTrue(page.contains("WAYBILL ID: 54 Date: 2026-02-10"), page);
        // The juice line shows its store and its quantity of 2.
        assertTrue(page.contains("1 Mango Juice Main Store 2 btl"), page);
        // An id with no invoice gets a not-found message that names the id.
        assertTrue(text(render(new WayBillPrinterServlet(), "GET", "ID", "55")).contains("Invoice Not Found for ID:55"));
    }

    @Test
    void salesItemsComeAsJsonForTheOfflinePicker() {
        seed();
        login("53", "54");
        loadCompanySettings("`RenderServices`=1,`BuySellProducts`=1", "`RenderServices`=0,`BuySellProducts`=0");
        // Gives product 3 a measure containing a double quote, to see how the JSON carries it.
        db.executeUpdate("update `products` set `Measure`='12\" roll' where `ID`=3");
        String page = render(new SalesItemsJsonServlet(), "GET");
        // stock 4 of product 3 in warehouse 1, and service 5
        assertTrue(page.contains(",\"m\":\"12\\\" roll\" "), page);
        // The i value joins the type and the id, as 1_4 for stock 4 and 0_5 for service 5. The b
        // value is P or S followed by the id padded to six digits.
        assertTrue(page.contains("{\"i\":\"1_4\" ,\"b\":\"P000003\" ,\"bv\":\"\" ,\"n\":\"Mango Juice\" ,\"pg\":\"200\""), page);
        assertTrue(page.contains("{\"i\":\"0_5\" ,\"b\":\"S000005\" ,\"bv\":\"\" ,\"n\":\"Delivery\" ,\"pg\":\"100\""), page);
    }
}
