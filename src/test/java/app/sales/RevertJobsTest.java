/*
 * Cancels invoices, a quotation and a customer journal through the revert servlets, then checks
 * where the rows end up and how customer balances change. Reverted invoices and journals appear in
 * their _d tables, while the quotation and its items leave invoicep and its item tables. A revert
 * posted with an empty reason changes nothing, and neither does one for an invoice that is missing
 * or past the revertion limit.
 */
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
        // Customer 7 owes both invoices, -1000 for 2 × 500, with invoice 92 recorded as his last
        // transaction.
        db.executeUpdate("update `customers` set `CurrentBal`=-1000,`LTID`=92,`LTType`=1 where `ID`=7");
        login("149");
        ac.putSetting("InvoiceRevertionLimit", "30");
        String page = text(render(new TransactionRevertServlet2(), "GET", "ID", "91"));
        // A GET only shows the form asking for a reason.
        assertTrue(page.contains("Reason/Purpose for canceling"), page);
        // confirmed without a reason: nothing moves
        page = render(new TransactionRevertServlet2(), "POST", "ID", "91", "revertinvoice", "1", "Reason", "");
        assertTrue(page.contains("You did not specify your reason"), page);
        // Both invoices are still in place.
        assertEquals("2", value("select count(*) from `invoice`"));

        render(new TransactionRevertServlet2(), "POST", "ID", "91", "revertinvoice", "1", "Reason", "typed twice");
        assertEquals("92", value("select group_concat(`ID`) from `invoice`"));
        assertEquals("91", value("select `ID` from `invoice_d`"));
        // One product line and one service line of invoice 91 were moved with it.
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
        // Invoice 93 is the out-of-limit case, and 94 does not exist.
        render(new TransactionRevertServlet2(), "POST", "ID", "93", "revertinvoice", "1", "Reason", "old");
        render(new TransactionRevertServlet2(), "POST", "ID", "94", "revertinvoice", "1", "Reason", "none");
        assertEquals("93", value("select group_concat(`ID`) from `invoice`"));
        assertEquals("0", value("select count(*) from `invoice_d`"));
    }

    @Test
    void anInvoiceWhoseCommissionJournalCannotBeRevertedIsKept() {
        seed();
        // Clears the journals so the only one left is the commission set up below.
        db.executeUpdate("delete from `journals`");
        db.executeUpdate("delete from `journals_d`");
        // Customer 8 has a balance of 50, and journal 21, of type 3, is his last transaction.
        db.executeUpdate("replace into `customers` set `ID`=8,`FirstName`='Bola',`LastName`='Ade',`CurrentBal`=50,`LTID`=21,`LTType`=3,`ReferredBy`='0',`CanReceiveEmail`=0,`CanReceiveSMS`=0");
        db.executeUpdate("replace into `customers_cust` set `__ID`=8");
        // the referral commission customer 7's invoice credited to customer 8, who referred him
        db.executeUpdate("insert into `journals` set `ID`=21,`DateTime`='2026-12-10',`DateTime_`='10:00:00',`CustomerID`=8,`Type`=1,`Amount`=50,`Issuedby`=1,`Remarks`='commission',`CurrentBal`=50,`LocationID`=1,`ToGCRate`=1");
        invoice(91, "2026-12-10", 0);
        // Links invoice 91 to the commission journal, so reverting the invoice must also revert
        // that journal.
        db.executeUpdate("update `invoice` set `CR_JournalID`=21 where `ID`=91");
        // The -500 is for invoice 91, and one commission is counted.
        db.executeUpdate("update `customers` set `CurrentBal`=-500,`LTID`=91,`LTType`=1,`CommisionCount`=1 where `ID`=7");
        login("149");
        ac.putSetting("InvoiceRevertionLimit", "30");
        ac.putSetting("JournalRevertionLimit", "0"); // the commission is past its revertion limit
        String page = render(new TransactionRevertServlet2(), "POST", "ID", "91", "revertinvoice", "1", "Reason", "returned");
        // Everything is as set up: the invoice, the journal and both balances. The invoice revert
        // stops because its journal cannot be reverted.
        assertEquals("91|1|-500|50", value("select group_concat(`ID`) from `invoice`") + "|" + value("select count(*) from `journals` where `ID`=21")
                + "|" + value("select round(`CurrentBal`) from `customers` where `ID`=7") + "|" + value("select round(`CurrentBal`) from `customers` where `ID`=8"), page);
        ac.putSetting("JournalRevertionLimit", "30");
        page = render(new TransactionRevertServlet2(), "POST", "ID", "91", "revertinvoice", "1", "Reason", "returned");
        // With the journal limit raised, everything goes. group_concat over no rows gives null,
        // customer 7 is back to 0 (-500 + 500), customer 8 is back to 0 (50 - 50), and the
        // commission count drops to 0.
        assertEquals("null|0|0|0|0", value("select group_concat(`ID`) from `invoice`") + "|" + value("select count(*) from `journals` where `ID`=21")
                + "|" + value("select round(`CurrentBal`) from `customers` where `ID`=7") + "|" + value("select round(`CurrentBal`) from `customers` where `ID`=8")
                + "|" + value("select `CommisionCount` from `customers` where `ID`=7"), page);
    }

    @Test
    void revertingAProformaAndACustomerJournal() {
        seed();
        db.executeUpdate("delete from `journals`");
        db.executeUpdate("delete from `journals_d`");
        db.executeUpdate("insert into `invoicep` set `ID`=35,`DateTime`='2026-12-10',`DateTime_`='09:00:00',`CustomerID`=7,`CustomerIDA`='0',`Total`=500,`UserID`=1,`LocationID`=1,`ToGCRate`=1,`Notes`='quote'");
        db.executeUpdate("insert into `invoicep_cust` set `__ID`=35");
        db.executeUpdate("insert into `productsitemsp` set `PInvoiceID`=35,`StockID`=4,`Qty`=2,`UnitPrice`=200,`UnitPriceA`=200");
        db.executeUpdate("insert into `servicesitemsp` set `PInvoiceID`=35,`ServiceID`=5,`Qty`=1,`UnitPrice`=100,`UnitPriceA`=100");
        // a credit note of 300 for customer 7, his last transaction
        db.executeUpdate("insert into `journals` set `ID`=21,`DateTime`='2026-12-10',`DateTime_`='09:00:00',`CustomerID`=7,`Type`=1,`Amount`=300,`Issuedby`=1,`Remarks`='refund',`CurrentBal`=300,`LocationID`=1,`ToGCRate`=1");
        // The balance of 300 comes from the credit note, which is recorded as the last
        // transaction, of type 3.
        db.executeUpdate("update `customers` set `CurrentBal`=300,`LTID`=21,`LTType`=3 where `ID`=7");
        login("149");
        ac.putSetting("InvoiceRevertionLimit", "30");
        ac.putSetting("JournalRevertionLimit", "30");
        // The quotation is reverted through TransactionRevertServlet rather than
        // TransactionRevertServlet2.
        render(new TransactionRevertServlet(), "POST", "ID", "35", "revertinvoice", "1", "Reason", "not wanted");
        assertEquals("0 0 0", value("select concat((select count(*) from `invoicep` where `ID`=35),' ',(select count(*) from `productsitemsp` where `PInvoiceID`=35),' ',(select count(*) from `servicesitemsp` where `PInvoiceID`=35))"));

        String page = render(new CustomerTransactionRevert(), "POST", "ID", "21", "revertjournal", "1");
        // Without a Reason parameter the journal revert is refused.
        assertTrue(page.contains("You did not specify your reason"), page);
        render(new CustomerTransactionRevert(), "POST", "ID", "21", "revertjournal", "1", "Reason", "wrong customer");
        // The journal leaves journals, and a copy with id 21 is in journals_d.
        assertEquals("0 1", value("select concat((select count(*) from `journals`),' ',(select count(*) from `journals_d` where `ID`=21))"));
        // The balance is 300 - 300 = 0.
        assertEquals("0", value("select round(`CurrentBal`) from `customers` where `ID`=7"));
    }
}
