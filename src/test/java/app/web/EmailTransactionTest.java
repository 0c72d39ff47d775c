/*
 * Checks mailing a purchase order through EmailTransactionServlet against a local GreenMail
 * server. Before each test, orders 7201 and 7202 and their suppliers are deleted and inserted
 * again. Order 7201's supplier has an e-mail address and the order has two items; order 7202's
 * supplier has a NULL e-mail. The page reply names the recipient, and the server's received
 * messages show what was sent.
 */
package app.web;

import app.PageHarness;
import app.mail.LocalMail;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.*;

/** E-mailing a transaction: the print page names the recipient, the mail goes to it. */
class EmailTransactionTest extends PageHarness {
    /**
     * A static field registered as a JUnit 5 extension, so the mail server is shared through the
     * class.
     */
    @RegisterExtension
    static GreenMailExtension mail = LocalMail.server();

    @BeforeEach
    void orders() {
        for (String t : new String[]{"suppliers", "suppliers_cust", "porder_b", "porder_b_cust"}) {
            // _cust tables are keyed by __ID and the others by ID. Deleting first lets the inserts
            // below run again without duplicate keys.
            db.executeUpdate("delete from `" + t + "` where `" + (t.endsWith("_cust") ? "__ID" : "ID") + "` in (7201,7202)");
        }
        db.executeUpdate("delete from `porder_items` where `POrderID` in (7201,7202)");
        db.executeUpdate("insert into `suppliers` (`ID`,`CompanyName`,`ContactName`,`Email`,`LocationID`) values (7201,'Acme Ltd','Wile E','buyer@acme.example',1),(7202,'No Mail Co','Bob',NULL,1)");
        db.executeUpdate("insert into `suppliers_cust` (`__ID`) values (7201),(7202)");
        // Amount 70 matches the items: 4 × 10 + 3 × 10 = 70. UID comes from the harness.
        db.executeUpdate("insert into `porder_b` (`ID`,`SupplierID`,`DateofOrder`,`Amount`,`ANotes`,`UserID`,`LocationID`,`DateRegistered`,`DateRegistered_`)"
                + " values (7201,7201,UTC_DATE(),70,'Deliver Monday'," + UID + ",1,UTC_DATE(),UTC_TIME()),(7202,7202,UTC_DATE(),30,''," + UID + ",1,UTC_DATE(),UTC_TIME())");
        db.executeUpdate("insert into `porder_b_cust` (`__ID`) values (7201),(7202)");
        db.executeUpdate("insert into `porder_items` (`ID_`,`POrderID`,`Item`,`UOM`,`Qty`,`UnitCostPrice`) values (72011,7201,'Paper A4','box',4,10),(72012,7201,'Toner','pc',3,10)");
        // The mailer is pointed at the local server only after the rows exist.
        LocalMail.pointAt(db, mail);
    }

    @Test
    void purchaseOrderIsMailedToItsSupplier() throws Exception {
        login("155");

        String sent = render(new EmailTransactionServlet(), "GET", "a", "POrder_Printer.jsp", "ID", "7201");
        assertTrue(sent.contains("email: buyer@acme.example"), sent);
        MimeMessage[] got = mail.getReceivedMessages();
        // Exactly one message is expected for one order with a valid address.
        assertEquals(1, got.length);
        assertEquals("buyer@acme.example", got[0].getAllRecipients()[0].toString());
        assertEquals("Purchase Order transaction with reference number 7201", got[0].getSubject());

        // The NULL address yields "Invalid email: " with nothing after it, and the message count
        // stays at 1, so nothing is sent.
        String none = render(new EmailTransactionServlet(), "GET", "a", "POrder_Printer.jsp", "ID", "7202");
        assertTrue(none.contains("Invalid email: "), none);
        assertEquals(1, mail.getReceivedMessages().length);
    }

    /** The writes hand the mailer a request with no query string; with the print links shown (access 33) the body is still the order. */
    @Test
    void mailBodyHoldsTheOrdersItems() throws Exception {
        login("155", "33");
        render(new EmailTransactionServlet(), "GET", "a", "POrder_Printer.jsp", "ID", "7201");
        // The first received message's content is read as text.
        String body = mail.getReceivedMessages()[0].getContent().toString();
        // The order total shows with two decimals as 70.00, and the text getQueryString must not
        // appear anywhere in the body.
        assertTrue(body.contains("Paper A4") && body.contains("Toner") && body.contains("70.00") && !body.contains("getQueryString"), body);
    }
}
