/*
 * Drives the payment-voucher pages end to end against a live database through the PageHarness
 * render helpers, then checks the resulting rows, balances and mail. Every test starts from the
 * fixture laid down in setUp: an emptied voucher table, one fresh bank account holding 500,
 * supplier 9301 owing 200, and category 9301 with subcategory 9302. Vouchers are written through
 * voucher or bulk and reverted through PVoucherDeleteServlet. Mail tests wrap their requests in
 * LocalMail.mailAfterRequest, whose lambda returns the request whose end should let the mail go
 * out.
 */
package app.voucher;

import app.PageHarness;
import app.mail.LocalMail;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.mock.web.MockHttpServletRequest;

import java.time.LocalDate;
import java.time.ZoneOffset;

import static org.junit.jupiter.api.Assertions.*;

class PaymentVoucherTest extends PageHarness {
    /**
     * One GreenMail server shared by the class; mailSupplier hands it to LocalMail.pointAt and the
     * mail tests hand it to mailAfterRequest to read the sent message.
     */
    @RegisterExtension
    static GreenMailExtension mail = LocalMail.server();

    /**
     * ISO yyyy-MM-dd form of the current UTC date, sent as the Date of every voucher these tests
     * write.
     */
    String today = LocalDate.now(ZoneOffset.UTC).toString();
    /**
     * Filled by setUp before each test; kept as strings because both are spliced into SQL and
     * request parameters.
     */
    String bank, supplier;

    @BeforeEach
    void setUp() {
        db.executeUpdate("delete from `pvoucher`");
        db.executeUpdate("delete from `bankacc` where `ID`>1"); // bank account 1 ships with the schema
        db.executeUpdate("insert into `bankacc` set `BankName`='First Bank',`AccName`='Ops',`AccNumber`='01',`Currency`=0,`CurrentBal`=500,`OpeningBal`=500");
        // The account's ID is auto-assigned, so it is read back as the highest ID just after the
        // insert.
        bank = value("select max(`ID`) from `bankacc`");
        db.executeUpdate("delete from `suppliers` where `ID`=9301");
        db.executeUpdate("insert into `suppliers` set `ID`=9301,`CompanyName`='Acme Supplies',`SCurrentBal`=200");
        supplier = "9301";
        db.executeUpdate("replace into `expense_category` set `ID`=9301,`Name`='Office'");
        db.executeUpdate("replace into `expense_subcategory` set `ID`=9302,`CategoryID`=9301,`Name`='Sundries'");
        login("157", "158", "159", "226");
        ac.putSetting("ExpenseEditLimit", "1"); // days a voucher stays reversible
    }

    /**
     * Posts one voucher with rpMode 4 and returns the rendered page. receiverType 0 pays
     * supplierId and 2 pays a receiver with no supplier. BankAccID is always sent, yet only mode 1
     * moves the bank balance, as writeViewAndRevertVouchers shows.
     */
    String voucher(String receiverType, String mode, String supplierId, String amount, String purpose) {
        return render(new PVoucherWriteServlet(), "POST", "rpMode", "4", "Date", today, "Mode", mode, "Amount", amount, "Currency", "0",
                "Purpose", purpose, "SupplierID", supplierId, "ReceiverType", receiverType, "Receiver", "Bola", "PaymentMadeBy", "Tess",
                "BankAccID", bank, "CategoryID", "9301", "SubCategoryID", "9302");
    }

    @Test
    void writeViewAndRevertVouchers() {
        voucher("0", "0", supplier, "80", "Supplies");
        voucher("2", "1", "0", "120", "Cleaning");
        String missing = voucher("2", "1", "0", "10", "");
        // The third voucher has an empty purpose and is refused, so it adds no row.
        assertTrue(missing.contains("Purpose not provided"), missing);
        assertEquals("2", value("select count(*) from `pvoucher`"));
        // The supplier voucher of 80 took supplier 9301 from 200 to 120.
        assertEquals("120", value("select round(`SCurrentBal`) from `suppliers` where `ID`=" + supplier));
        // Only the mode 1 voucher touched the bank: 500 − 120 = 380.
        assertEquals("380", value("select round(`CurrentBal`) from `bankacc` where `ID`=" + bank));

        String bankVoucher = value("select `ID` from `pvoucher` where `Purpose`='Cleaning'");
        String printed = render(new PaymentVoucherServlet(), "GET", "ID", bankVoucher);
        assertTrue(printed.contains("Cleaning"), printed);

        // Reverting with a reason removes the voucher and gives its 120 back to the bank, which
        // returns to 500.
        String reverted = render(new PVoucherDeleteServlet(), "POST", "ID", bankVoucher, "revertpvoucher", "1", "Reason", "Duplicate");
        assertEquals("1", value("select count(*) from `pvoucher`"), reverted);
        assertEquals("500", value("select round(`CurrentBal`) from `bankacc` where `ID`=" + bank));

        String left = value("select `ID` from `pvoucher`");
        // PVoucherIDS is a comma-terminated list of IDs; Type 1 marks the listed vouchers
        // approved.
        render(new PVoucherBatchUpdateServlet(), "POST", "rpMode", "4", "PVoucherIDS", left + ",", "Type", "1", "Comment", "ok");
        assertEquals("1", value("select `Approved` from `pvoucher` where `ID`=" + left));
    }

    @Test
    void aVoucherStaysWhileItsSupplierJournalCannotBeReverted() {
        voucher("0", "0", supplier, "80", "Supplies");
        String id = value("select `ID` from `pvoucher`");
        // The linked journal is dated years back while JournalRevertionLimit allows one day, so
        // the test expects its revert to be refused and the voucher to stay.
        db.executeUpdate("replace into `supp_journals` set `ID`=9301,`Date`='2020-01-02',`DateTime`='2020-01-02',`SupplierID`=9301,`Amount`=80,`LocationID`=" + ac.getLocationId());
        db.executeUpdate("update `pvoucher` set `SupplierJournalID`=9301 where `ID`=" + id);
        ac.putSetting("JournalRevertionLimit", "1"); // the journal is too old to revert
        String page = render(new PVoucherDeleteServlet(), "POST", "ID", id, "revertpvoucher", "1", "Reason", "Duplicate");
        db.rollbackSafely("test"); // as handleRequest ends every request
        db.executeUpdate("delete from `supp_journals` where `ID`=9301");
        // The same voucher ID is still there after the rollback, so the delete was not kept.
        assertEquals(id, value("select `ID` from `pvoucher`"), page);
    }

    @Override
    protected MockHttpServletRequest newRequest(String method) {
        // Every request this harness builds comes from LocalMail.finishingRequest, so the mail
        // tests can close a request to finish it, as failing.close() does.
        return LocalMail.finishingRequest(context, method);
    }

    /** The bulk page's request; each row: date, receiver type, supplier, customer, amount, purpose, receiver, category-subcategory. */
    MockHttpServletRequest bulk(String... rows) {
        // The fields of all rows are joined with newlines into ItemsData, so the varargs are the
        // flattened fields, eight per row, not one string per row.
        return request("POST", "rpMode", "4", "Currency", "0", "Mode", "0", "PaymentMadeBy", "Tess", "ItemsData", String.join("\n", rows));
    }

    /** The supplier gets an e-mail address and is mailed its transactions by a user who writes vouchers. */
    private void mailSupplier() {
        LocalMail.pointAt(db, mail);
        db.executeUpdate("update `suppliers` set `Email`='acme@example.com' where `ID`=" + supplier);
        // Adds the supplier to suppliers_cust by its __ID, next to the e-mail address set above.
        db.executeUpdate("replace into `suppliers_cust` set `__ID`=" + supplier);
        login("157", "158", "33"); // 33: the print links, built from the request
        ac.putSetting("EmailSupplierTransaction", "1");
    }

    @Test
    void bulkVoucherMailGoesOutAfterTheRequestOnlyForACommittedBatch() throws Exception {
        String body = LocalMail.mailAfterRequest(mail, db, () -> {
            mailSupplier();
            // Sixteen fields make two rows. The first pays 80 for Supplies; the second pays 10
            // with an empty purpose, which fails the batch with "Purpose not provided".
            MockHttpServletRequest failing = bulk(today, "0", supplier, "0", "80", "Supplies", "Bola", "9301-9302", today, "0", supplier, "0", "10", "", "Bola", "9301-9302");
            String failed = render(new PVoucherWriteBulkServlet(), failing);
            failing.close(); // this request is finished too before any mail goes out
            assertTrue(failed.contains("Purpose not provided"), failed);
            db.rollbackSafely("test"); // as handleRequest ends every request; the next voucher gets the rolled-back ID
            MockHttpServletRequest rq = bulk(today, "0", supplier, "0", "50", "Stationery", "Bola", "9301-9302");
            render(new PVoucherWriteBulkServlet(), rq);
            // Only the second batch's voucher exists, so the valid first row of the failed batch
            // was rolled back with it.
            assertEquals("1", value("select count(*) from `pvoucher`"));
            // The request handed back to mailAfterRequest is the committed one, and the mail read
            // afterwards must carry its 50 Stationery voucher.
            return rq;
        });
        assertTrue(body.contains("Stationery") && body.contains("50.00"), body);
    }

    @Test
    void voucherMailGoesOutAfterTheRequestHasFinished() throws Exception {
        String body = LocalMail.mailAfterRequest(mail, db, () -> {
            mailSupplier();
            // Like voucher() but with no BankAccID: mode 0, paying supplier 9301 directly.
            MockHttpServletRequest rq = request("POST", "rpMode", "4", "Date", today, "Mode", "0", "Amount", "50", "Currency", "0", "Purpose", "Stationery",
                    "SupplierID", supplier, "ReceiverType", "0", "Receiver", "Bola", "PaymentMadeBy", "Tess", "CategoryID", "9301", "SubCategoryID", "9302");
            render(new PVoucherWriteServlet(), rq);
            return rq;
        });
        assertTrue(body.contains("Stationery") && body.contains("50.00"), body);
    }

    @Test
    void deletingACustomerVoucherRevertsItsLinkedJournal() {
        db.executeUpdate("delete from `customers` where `ID`=9301");
        db.executeUpdate("insert into `customers` set `ID`=9301,`CompanyName`='Obi Stores',`CurrentBal`=0");
        db.executeUpdate("delete from `journals` where `ID`=9301");
        // ReceiverType 1 with a CustomerID pays customer 9301 instead of a supplier.
        String page = render(new PVoucherWriteServlet(), "POST", "rpMode", "4", "Date", today, "Mode", "0", "Amount", "40", "Currency", "0", "Purpose", "Refund",
                "CustomerID", "9301", "ReceiverType", "1", "Receiver", "Ada", "PaymentMadeBy", "Tess", "CategoryID", "9301", "SubCategoryID", "9302");
        String id = value("select `ID` from `pvoucher` where `CustomerID`=9301");
        assertNotNull(id, page);
        // This journal is dated today, within the one-day JournalRevertionLimit set below. It is
        // linked through SupplierJournalID even though it belongs to a customer.
        db.executeUpdate("insert into `journals` set `ID`=9301,`DateTime`=UTC_DATE(),`DateTime_`='09:00:00',`CustomerID`=9301,`Type`=1,`Amount`=40,`Issuedby`=1,`Remarks`='refund',`LocationID`=" + ac.getLocationId() + ",`ToGCRate`=1");
        db.executeUpdate("update `pvoucher` set `SupplierJournalID`=9301 where `ID`=" + id);
        login("159", "149");
        ac.putSetting("ExpenseEditLimit", "1");
        ac.putSetting("JournalRevertionLimit", "1");
        // The revert must remove both the voucher and its linked customer journal.
        page = render(new PVoucherDeleteServlet(), "POST", "ID", id, "revertpvoucher", "1", "Reason", "Duplicate");
        assertEquals("0", value("select count(*) from `pvoucher` where `ID`=" + id), page);
        assertEquals("0", value("select count(*) from `journals` where `ID`=9301"), page);
    }

    @Test
    void voucherGridFiltersSeveralLocations() {
        voucher("2", "1", "0", "120", "Cleaning");
        login("35", "158");
        // LocationID is sent twice, for location 2 and for the user's own. getCoreSql builds the
        // grid query, and the one voucher written above must come back as a single row.
        String core = new PVoucherViewQuery().getCoreSql(request("GET", "LocationID", "2", "LocationID", "" + ac.getLocationId()), new StringBuilder(), db, ac, "");
        assertEquals(1, db.getRowCount(db.query(core)), core);
    }
}
