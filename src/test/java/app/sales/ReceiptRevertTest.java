/*
 * Tests two ways a receipt's effect on balances is undone: cancelling a banked receipt and editing
 * a receipt's amount. Rows are inserted directly with ledger links pointing at the latest receipt:
 * LTID and LTType on the customer, and BLTID on the bank account. The revert limit setting is set
 * to 30 before each page is used. Cancelling needs a GET for the confirmation form and then a POST
 * with a reason; editing needs a purpose.
 */
package app.sales;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Cancelling a banked receipt: a reason is required, then the balances it raised are taken back. */
class ReceiptRevertTest extends SalesData {

    @Test
    void revertingABankedReceiptRestoresBalancesAndKeepsACopy() {
        seed();
        db.executeUpdate("delete from `bankacc` where `ID`>1"); // bank account 1 ships with the schema
        // Bank account 2 holds 900 and links to receipt 31, while the customer holds 700. Receipt
        // 31 paid 500 into that account in payment mode 1 and links back to receipt 30.
        db.executeUpdate("insert into `bankacc` set `ID`=2,`AccName`='Main',`CurrentBal`=900,`Currency`=0,`BLTID`=31,`BLTType`=2");
        db.executeUpdate("update `customers` set `CurrentBal`=700,`LTID`=31,`LTType`=2 where `ID`=7");
        db.executeUpdate("insert into `receipts` set `ID`=30,`CustomerID`=7,`Amount`=200,`Currency`=0,`Purpose`='first',`PaymentMode`=0,`UserID`=1,`LocationID`=1,`ToGCRate`=1,`CustomerIDA`='0',`CategoryID`=23,`SubCategoryID`=39,`DateTimeWritten`=curdate(),`DateTime`=curdate(),`DateTime_`='09:00:00'");
        db.executeUpdate("insert into `receipts` set `ID`=31,`CustomerID`=7,`Amount`=500,`Currency`=0,`Purpose`='juice payment',`PaymentMode`=1,`BankAccID`=2,`UserID`=1,`LocationID`=1,`ToGCRate`=1,"
                + "`LTID`=30,`LTType`=2,`BLTID`=0,`BLTType`=0,`CustomerIDA`='0',`CategoryID`=23,`SubCategoryID`=39,`DateTimeWritten`=curdate(),`DateTime`=curdate(),`DateTime_`='10:00:00'");
        login("149");
        ac.putSetting("ReceiptRevertionLimit", "30");
        String first = render(new CustomerReceiptRevertServlet(), "GET", "ID", "31");
        assertTrue(first.contains("Reason/Purpose for canceling"), first);
        // confirmed without a reason: nothing moves
        String page = render(new CustomerReceiptRevertServlet(), "POST", "ID", "31", "revertreceipt", "1", "Reason", "");
        assertTrue(page.contains("You did not specify your reason"), page);
        assertEquals("30,31", value("select group_concat(`ID` order by `ID`) from `receipts`"));
        assertEquals("700", value("select round(`CurrentBal`) from `customers` where `ID`=7"));

        // Cancelling 31 takes its 500 off both balances (700 − 500 = 200 and 900 − 500 = 400) and
        // moves the row to receipts_d with the reason in its notes. It also points the customer's
        // link back at receipt 30 and sets the bank link to 0.
        render(new CustomerReceiptRevertServlet(), "POST", "ID", "31", "revertreceipt", "1", "Reason", "paid twice");
        assertEquals("30", value("select group_concat(`ID`) from `receipts`"));
        assertTrue(value("select `Notes` from `receipts_d` where `ID`=31").contains("paid twice"));
        assertEquals("200 30 2", value("select concat(round(`CurrentBal`),' ',`LTID`,' ',`LTType`) from `customers` where `ID`=7"));
        assertEquals("400 0", value("select concat(round(`CurrentBal`),' ',`BLTID`) from `bankacc` where `ID`=2"));
    }

    @Test
    void editingAReceiptRevertsTheOldAmountAndWritesTheNewOne() {
        seed();
        // The customer's 700 already includes receipt 30's 200.
        db.executeUpdate("update `customers` set `CurrentBal`=700,`LTID`=30,`LTType`=2 where `ID`=7");
        db.executeUpdate("insert into `receipts` set `ID`=30,`CustomerID`=7,`CustomerIDA`='0',`Amount`=200,`Currency`=0,`Purpose`='first',`PaymentMode`=0,`UserID`=1,`LocationID`=1,`ToGCRate`=1,"
                + "`CategoryID`=23,`SubCategoryID`=39,`DateTimeWritten`=curdate(),`DateTimeWritten_`='09:00:00',`DateTime`=curdate(),`DateTime_`='09:00:00'");
        login("229");
        ac.putSetting("ReceiptRevertionLimit", "30");
        String page = render(new ReceiptEditServlet(), "POST", "rpMode", "5", "ReceiptID", "30", "Amount", "300", "Purpose", "", "Poption", "0");
        assertTrue(page.contains("Purpose  not provided"), page);
        // Raising 200 to 300 applies the difference, 700 − 200 + 300 = 800, and keeps no cancelled
        // copy in receipts_d.
        page = render(new ReceiptEditServlet(), "POST", "rpMode", "5", "ReceiptID", "30", "Amount", "300", "Purpose", "corrected", "Poption", "0");
        // A successful edit replies with XML that carries the new transaction id.
        assertTrue(page.matches("(?s).*<reply [^>]*><TransactionID val=\"\\d+\" +/></reply>.*"), page);
        assertEquals("300 corrected", value("select concat(round(`Amount`),' ',`Purpose`) from `receipts` where `ID`=30"));
        assertEquals("800", value("select round(`CurrentBal`) from `customers` where `ID`=7"));
        assertEquals("0", value("select count(*) from `receipts_d`"));
    }
}
