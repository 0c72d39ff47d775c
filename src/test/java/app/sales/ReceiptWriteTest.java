/*
 * Posts receipts through the receipt write servlets, then checks the receipts rows, the customer
 * balance and the amount paid on an invoice. Every request is built by LocalMail.finishingRequest
 * through the newRequest override, and GreenMail runs a local mail server. Together these let the
 * mail test read the message that is sent once the request has finished.
 */
package app.sales;

import app.mail.LocalMail;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.jupiter.api.Assertions.*;

class ReceiptWriteTest extends SalesData {
    @RegisterExtension
    static GreenMailExtension mail = LocalMail.server();

    @Test
    void cashReceiptIsStoredAndCreditsTheCustomer() {
        seed();
        login("16");
        // no amount: refused, nothing stored
        String page = render(new SalesReceiptWriteServlet(), "POST", "rpMode", "4", "CustomerID", "7", "Amount", "", "Currency", "0", "Poption", "0", "Purpose", "juice payment");
        // The empty amount is refused before any insert, so the receipt count stays 0.
        assertTrue(page.contains("Amount   not provided"), page);
        assertEquals("0", value("select count(*) from `receipts`"));

        page = render(new SalesReceiptWriteServlet(), "POST", "rpMode", "4", "CustomerID", "7", "Amount", "250", "Currency", "0", "Poption", "0", "Purpose", "juice payment");
        assertTrue(page.contains("Written Amount: &#36;250.0"), page);
        // Amount+0 drops the trailing zeros, and the posted Poption 0 is stored as PaymentMode 0.
        assertEquals("250 juice payment 0", value("select concat(`Amount`+0,' ',`Purpose`,' ',`PaymentMode`) from `receipts` where `CustomerID`=7"));
        assertEquals("250", value("select `CurrentBal`+0 from `customers` where `ID`=7"));
    }

    @Test
    void aSyncIsDatedWhenTakenOfflineOnlyForAUserWhoWorksOffline() {
        seed();
        // A synced post that carries its offline id and the time it was taken offline.
        String[] synced = {"rpMode", "4", "CustomerID", "7", "Amount", "250", "Currency", "0", "Poption", "0", "Purpose", "juice payment",
                "offlineid", "OF-1", "_offlinesync", "1", "_offline_rtime", "2026-01-05 09:00:00"};
        login("16");
        String page = render(new SalesReceiptWriteServlet(), "POST", synced);
        // Without the offline right, the offline time is ignored and the receipt is dated with the
        // database's current UTC date.
        assertEquals(value("select utc_date()"), value("select date(`DateTime`) from `receipts` where `CustomerID`=7"), page);
        db.executeUpdate("delete from `receipts`");
        // Right 524 together with the PartlyWorkOffline setting makes the offline time stick.
        login("16", "524");
        ac.putSetting("PartlyWorkOffline", "1");
        page = render(new SalesReceiptWriteServlet(), "POST", synced);
        assertEquals("2026-01-05", value("select date(`DateTime`) from `receipts` where `CustomerID`=7"), page);
    }

    @Test
    void anInvoicePaidPartlyInCashAndPartlyByBankIsMarkedPaid() {
        seed();
        invoice(41, java.time.LocalDate.now().toString(), 0);
        // The total has cents so the split must add up exactly: 100.10 in cash plus 200.20 by bank
        // is 300.30.
        db.executeUpdate("update `invoice` set `Total`=300.30 where `ID`=41");
        login("16");
        String page = render(new SalesReceiptWriteInvoice(), "POST", "ID", "41", "payinvoice", "1", "Poption", "2", "PaidCASH", "100.10", "PaidBANK", "200.20",
                "RefNo", "T1", "BankAccID", "1");
        // Paid+0 prints 300.3, the full total.
        assertEquals("300.3", value("select `Paid`+0 from `invoice` where `ID`=41"), page);
        // Each part of the split payment becomes its own receipt, so there are two.
        assertEquals("2", value("select count(*) from `receipts` where `CustomerID`=7"));
    }

    @Override
    protected MockHttpServletRequest newRequest(String method) {
        return LocalMail.finishingRequest(context, method);
    }

    @Test
    void receiptMailGoesOutAfterTheRequestHasFinished() throws Exception {
        String body = LocalMail.mailAfterRequest(mail, db, () -> {
            seed();
            db.executeUpdate("update `customers` set `CanReceiveEmail`=1,`Email`='ada@example.com' where `ID`=7");
            LocalMail.pointAt(db, mail);
            registered.add(SalesReceiptPrinter.class); // the mailer finds the printer among the servlets
            login("16", "83", "33"); // 33: the print links, built from the request
            ac.putSetting("EmailCustomerTransaction", "1");
            MockHttpServletRequest rq = request("POST", "rpMode", "4", "CustomerID", "7", "Amount", "250", "Currency", "0", "Poption", "0", "Purpose", "juice payment");
            render(new SalesReceiptWriteServlet(), rq);
            return rq;
        });
        // The sent body carries the purpose and the amount written with two decimals.
        assertTrue(body.contains("juice payment") && body.contains("250.00"), body);
    }
}
