/*
 * Writes a customer credit note through SalesJournalWriteServlet, prints it, and checks that a
 * mail for it goes out after the request has finished. The newRequest override makes every request
 * a LocalMail finishing request, so the mail sent at the end reaches the GreenMail server.
 */
package app.sales;

import app.mail.LocalMail;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.jupiter.api.Assertions.*;

class SalesJournalTest extends SalesData {
    @RegisterExtension
    static GreenMailExtension mail = LocalMail.server();

    @Test
    void journalIsWrittenAndPrinted() {
        seed();
        // Clears customer 7's journals so the lookups below can only find the note this test
        // writes.
        db.executeUpdate("delete from `journals` where `CustomerID`=7");
        login("18", "84");
        String page = render(new SalesJournalWriteServlet(), "POST", "rpMode", "4", "CustomerID", "7", "Amount", "75", "Type", "1", "Currency", "0", "Remarks", "");
        assertTrue(page.contains("Remarks not provided"), page);
        // Empty remarks are refused, and no journal is stored.
        assertNull(value("select `ID` from `journals` where `CustomerID`=7"));
        page = render(new SalesJournalWriteServlet(), "POST", "rpMode", "4", "CustomerID", "7", "Amount", "75", "Type", "1", "Currency", "0", "Remarks", "returned crates");
        assertTrue(page.contains("Credit Note with ID:"), page);
        // The id is found by amount and remarks, since the servlet chooses it.
        String id = value("select `ID` from `journals` where `CustomerID`=7 and `Amount`=75 and `Remarks`='returned crates'");
        assertNotNull(id);
        String print = render(new SalesJournalPrinter(), "GET", "ID", id).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
        // 75 is printed in words as Seventy-Five Dollars.
        assertTrue(print.contains("Remarks: returned crates Date: ") && print.contains("Amount: &#36; 75.00 Amount In Words: Seventy-Five Dollars"), print);
    }

    @Override
    protected MockHttpServletRequest newRequest(String method) {
        return LocalMail.finishingRequest(context, method);
    }

    @Test
    void journalMailGoesOutAfterTheRequestHasFinished() throws Exception {
        String body = LocalMail.mailAfterRequest(mail, db, () -> {
            seed();
            db.executeUpdate("delete from `journals` where `CustomerID`=7");
            db.executeUpdate("update `customers` set `CanReceiveEmail`=1,`Email`='ada@example.com' where `ID`=7");
            LocalMail.pointAt(db, mail);
            registered.add(SalesJournalPrinter.class); // the mailer finds the printer among the servlets
            login("18", "84", "33"); // 33: the print links, built from the request
            ac.putSetting("EmailCustomerTransaction", "1");
            MockHttpServletRequest rq = request("POST", "rpMode", "4", "CustomerID", "7", "Amount", "75", "Type", "1", "Currency", "0", "Remarks", "returned crates");
            render(new SalesJournalWriteServlet(), rq);
            return rq;
        });
        // The mail body carries the remarks and the amount written with two decimals.
        assertTrue(body.contains("returned crates") && body.contains("75.00"), body);
    }
}
