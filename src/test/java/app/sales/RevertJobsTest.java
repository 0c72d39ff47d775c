package app.sales;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Cancelling an invoice, a proforma invoice and a customer journal. */
class RevertJobsTest extends SalesData {

    private static String text(String page) {
        return page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
    }

    @Test
    void revertingAnInvoiceAsksForAReasonThenMovesItAndItsItemsAside() {
        seed();
        invoice(91, "2026-12-10", 0);
        invoice(92, "2026-12-10", 0);
        db.executeUpdate("update `customers` set `CurrentBal`=-1000,`LTID`=92,`LTType`=1 where `ID`=7");
        login("149");
        ac.putSetting("InvoiceRevertionLimit", "30");
        String page = text(render(new TransactionRevertServlet2(), "GET", "ID", "91"));
        assertTrue(page.contains("Reason/Purpose for canceling"), page);
        // confirmed without a reason: nothing moves
        page = render(new TransactionRevertServlet2(), "POST", "ID", "91", "revertinvoice", "1", "Reason", "");
        assertTrue(page.contains("You did not specify your reason"), page);
        assertEquals("2", value("select count(*) from `invoice`"));

        render(new TransactionRevertServlet2(), "POST", "ID", "91", "revertinvoice", "1", "Reason", "typed twice");
        assertEquals("92", value("select group_concat(`ID`) from `invoice`"));
        assertEquals("91", value("select `ID` from `invoice_d`"));
        assertEquals("1 1", value("select concat((select count(*) from `productsitems_d` where `InvoiceID`=91),' ',(select count(*) from `servicesitems_d` where `InvoiceID`=91))"));
        assertEquals("0", value("select count(*) from `productsitems` where `InvoiceID`=91"));
        // the customer no longer owes the 500 of the cancelled invoice
        assertEquals("-500", value("select round(`CurrentBal`) from `customers` where `ID`=7"));
    }

    @Test
    void unknownOrOutOfLimitInvoicesAreNotReverted() {
        seed();
        invoice(93, "2026-01-10", 0);
        login("149");
        ac.putSetting("InvoiceRevertionLimit", "30");
        render(new TransactionRevertServlet2(), "POST", "ID", "93", "revertinvoice", "1", "Reason", "old");
        render(new TransactionRevertServlet2(), "POST", "ID", "94", "revertinvoice", "1", "Reason", "none");
        assertEquals("93", value("select group_concat(`ID`) from `invoice`"));
        assertEquals("0", value("select count(*) from `invoice_d`"));
    }
}
