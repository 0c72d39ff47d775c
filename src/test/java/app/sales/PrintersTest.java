/*
 * Renders the invoice printer, the receipt printer and the offline receipt template against seeded
 * data, then checks the HTML, JSON or PDF each returns. Tests that null or change a companypref
 * column set it back in a finally block. That way the change does not outlast the test, even when
 * an assertion fails.
 */
package app.sales;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PrintersTest extends SalesData {

    @Test
    void invoicePrintShowsItemsCustomerAndTotal() {
        seed();
        invoice(41, "2026-03-02", 0);
        login("78");
        String page = render(new SalesInvoicePrinter(), "GET", "ID", "41");
        // Matched on the raw HTML, so the two spaces inside the name are exactly as printed.
        assertTrue(page.contains("id=\"print_customername\">Mrs Ada  Obi"), page);
        // The line amount 400.00 is the quantity 2 times the unit price 200.00.
        assertTrue(page.contains("Mango Juice </span></td><td class=\"hideonprint warehousedist\">Main Store</td><td class=\"qty\">2 btl</td><td class=\"uprice\">200.00</td><td class=\"lamount\">400.00</td>"), page);
        assertTrue(page.contains("Delivery </span>"), page);
        // The sub total of 500.00 is the juice line of 400 plus the delivery line of 100.
        assertTrue(page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").contains("Sub Total: &#36; 500.00"), page);
    }

    @Test
    void invoicePrintWithNoFooterMessageSetShowsAnEmptyFooter() {
        seed();
        invoice(41, "2026-03-02", 0);
        // A NULL footer message must still print an empty footer div.
        db.executeUpdate("update `companypref` set `FooterMessage`=NULL where `ConfigID`=1");
        try {
            login("78");
            String page = render(new SalesInvoicePrinter(), "GET", "ID", "41");
            assertTrue(page.contains("<div class='footermsg'></div>"), page);
        } finally {
            db.executeUpdate("update `companypref` set `FooterMessage`='' where `ConfigID`=1");
        }
    }

    @Test
    void invoicePrintWithNoBackgroundImageSetIsPrinted() {
        seed();
        invoice(41, "2026-03-02", 0);
        // A NULL background image must not stop the invoice from printing.
        db.executeUpdate("update `companypref` set `BackgroundImagePrint`=NULL where `ConfigID`=1");
        try {
            login("78");
            String page = render(new SalesInvoicePrinter(), "GET", "ID", "41");
            assertTrue(page.contains("id=\"print_customername\">Mrs Ada  Obi"), page);
        } finally {
            db.executeUpdate("update `companypref` set `BackgroundImagePrint`='' where `ConfigID`=1");
        }
    }

    @Test
    void oneItemInvoiceIsGivenAsJsonWithItsItemInAList() {
        seed();
        invoice(44, "2026-03-02", 0);
        // Removing the delivery line leaves the juice as the only item, which is the case where
        // items must still arrive as a list.
        db.executeUpdate("delete from `servicesitems` where `InvoiceID`=44");
        login("78");
        String json = render(new SalesInvoicePrinter(), "GET", "ID", "44", "getjsondata", "1");
        // getJSONArray throws if items is not a JSON array, so this line also checks the shape.
        JSONArray items = new JSONObject(json).getJSONArray("items");
        assertEquals(1, items.length(), json);
        assertTrue(items.getJSONObject(0).toString().contains("Mango Juice"), json);
    }

    @Test
    void unknownInvoiceIsReported() {
        seed();
        login("78");
        String page = render(new SalesInvoicePrinter(), "GET", "ID", "999");
        assertFalse(page.contains("print_customername"), page);
        // An unknown id prints a not-found message naming the id instead of a customer block.
        assertTrue(page.contains("Invoice  not found for ID:999"), page);
    }

    @Test
    void receiptPrintShowsAmountInWords() {
        seed();
        db.executeUpdate("insert into `receipts` set `ID`=12,`CustomerID`=7,`Amount`=250,`Currency`=0,`Purpose`='juice payment',`PaymentMode`=0,`UserID`=1,"
                + "`DateTime`='2026-03-03',`DateTime_`='09:00:00',`LocationID`=1,`ToGCRate`=1,`DateTimeWritten`='2026-03-03',`DateTimeWritten_`='09:00:00'");
        login("83");
        String page = render(new SalesReceiptPrinter(), "GET", "ID", "12");
        String text = page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
        assertTrue(text.contains("Contact Name: Mrs Ada Obi"), text);
        // The stored payment mode 0 prints as CASH, and 250 is written out in words.
        assertTrue(text.contains("Payment for: juice payment Payment Mode: CASH Amount: &#36; 250.00 Amount In Words: Two Hundred Fifty Dollars"), text);
    }

    @Test
    void offlineReceiptTemplateCarriesThePrintKeyOnlyWhenItPrintsAuthenticityCodes() {
        seed();
        login("83");
        // The key that authenticity codes are signed with, worked out from the same context the
        // page is rendered with.
        String key = app.web2.AppHelper.printAuthKey(ac);
        // codes off: the template prints none, so its page has no use for the key codes are signed with
        String page = render(new SalesReceiptPrinterTemplate(), "GET");
        // The template's script is present either way; only the key differs between the two cases.
        assertTrue(page.contains("function putContent(pc)"), page);
        assertFalse(page.contains(key), page);
        db.executeUpdate("update `companypref` set `PrintedTransactionAuthenticity`=1 where `ConfigID`=1");
        try {
            login("83");
            // codes on: a receipt printed offline still gets its code made in the browser
            page = render(new SalesReceiptPrinterTemplate(), "GET");
            // With codes on, the template builds the QR code in the browser and hashes with the
            // key through CryptoJS MD5.
            assertTrue(page.contains("generateQRBarcodeOffline(pc.tid,2,1);") && page.contains("CryptoJS.MD5('" + key + "'"), page);
        } finally {
            db.executeUpdate("update `companypref` set `PrintedTransactionAuthenticity`=0 where `ConfigID`=1");
        }
    }

    @Test
    void invoicePdfIsDownloadedWhenTheInvoiceLabelHasASlash() throws Exception {
        seed();
        invoice(41, "2026-03-02", 0);
        ac.webappPath = java.nio.file.Path.of("src/main/webapp").toAbsolutePath() + "/"; // the web root jetty:run deploys, with its tmp/
        // Sets an invoice label that contains a slash; the PDF must still come back.
        db.executeUpdate("update `companypref` set `InvoiceLabel`='Invoice/Receipt' where `ConfigID`=1");
        try {
            login("78");
            String pdf = render(new SalesInvoicePrinter(), "GET", "ID", "41", "ppdf", "1");
            // A PDF body always starts with the %PDF header.
            assertTrue(pdf.startsWith("%PDF"), pdf);
        } finally {
            db.executeUpdate("update `companypref` set `InvoiceLabel`='Invoice' where `ConfigID`=1");
        }
    }
}
