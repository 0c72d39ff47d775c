/*
 * Checks that an invoice is marked paid only from a receipt that exists, and that the swap invoice
 * form holds the currency element its item scripts look up. Invoices 41 and 42 both belong to
 * customer 7. Paying 41 from receipt 9 must leave 42 at 0.
 */
package app.sales;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class InvoiceEditAndReceiptsTest extends SalesData {

    @Test
    void invoiceIsMarkedPaidFromTheCustomersReceipt() {
        seed();
        invoice(41, java.time.LocalDate.now().toString(), 0);
        invoice(42, java.time.LocalDate.now().toString(), 0);
        db.executeUpdate("insert into `receipts` set `ID`=9,`CustomerID`=7,`LocationID`=1,`Currency`=0,`Amount`=500,`UserID`=1");
        login("16");
        // The GET form offers a Paid1 field for the amount to pay.
        String page = render(new ReceiptMarkInvoiceAsPaidServlet(), "GET", "ID", "41", "scriptname", "mp");
        assertTrue(page.contains("Amount to PAY") && page.contains("name=\"Paid1\""), page);
        // an unknown receipt number is refused and the invoice stays unpaid
        page = render(new ReceiptMarkInvoiceAsPaidServlet(), "POST", "ID", "41", "payinvoice", "1", "ReceiptID1", "99", "Paid1", "500", "Paid2", "0");
        assertTrue(page.contains("99 does not exist"), page);
        assertEquals("0 0", value("select concat(`Paid`+0,' ',`ReceiptID`) from `invoice` where `ID`=41"));
        // With the existing receipt 9, invoice 41 records 500 paid and that receipt's id.
        render(new ReceiptMarkInvoiceAsPaidServlet(), "POST", "ID", "41", "payinvoice", "1", "ReceiptID1", "9", "Paid1", "500", "Paid2", "0");
        assertEquals("500 9", value("select concat(`Paid`+0,' ',`ReceiptID`) from `invoice` where `ID`=41"));
        assertEquals("0", value("select `Paid`+0 from `invoice` where `ID`=42"));
    }

    @Test
    void swapFormCarriesTheCurrencyTheItemScriptsRead() {
        seed();
        login("274");
        String page = render(new SalesInvoiceWriteSwapServlet(), "GET");
        // the item scripts read the currency element by id: the form must hold it
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$\\$\\('(\\w+)CurrencyID'\\)").matcher(page);
        assertTrue(m.find(), page);
        assertTrue(page.contains("id=\"" + m.group(1) + "CurrencyID\""), page);
    }
}
