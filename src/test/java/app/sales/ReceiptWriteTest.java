package app.sales;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ReceiptWriteTest extends SalesData {

    @Test
    void cashReceiptIsStoredAndCreditsTheCustomer() {
        seed();
        login("16");
        // no amount: refused, nothing stored
        String page = render(new SalesReceiptWriteServlet(), "POST", "rpMode", "4", "CustomerID", "7", "Amount", "", "Currency", "0", "Poption", "0", "Purpose", "juice payment");
        assertTrue(page.contains("Amount   not provided"), page);
        assertEquals("0", value("select count(*) from `receipts`"));

        page = render(new SalesReceiptWriteServlet(), "POST", "rpMode", "4", "CustomerID", "7", "Amount", "250", "Currency", "0", "Poption", "0", "Purpose", "juice payment");
        assertTrue(page.contains("Written Amount: &#36;250.0"), page);
        assertEquals("250 juice payment 0", value("select concat(`Amount`+0,' ',`Purpose`,' ',`PaymentMode`) from `receipts` where `CustomerID`=7"));
        assertEquals("250", value("select `CurrentBal`+0 from `customers` where `ID`=7"));
    }
}
