/*
 * Drives the supplier pages and supplier-journal pages end to end through the harness's render and
 * value helpers against a live database, checking both the rendered output and the table rows each
 * request leaves behind. Every test starts from the state clean() sets up: journal, invoice and
 * voucher tables empty, only the schema's supplier and customers left, a fixed set of permission
 * codes logged in, and two-day revert limits. Suppliers are made through the create page itself,
 * and journals, invoices and vouchers through their own servlets, with the supplier balance
 * asserted after each step. Two tests route journal mail through a local GreenMail server and
 * check the message once the request has finished.
 */
package app.supplier;

import app.PageHarness;
import app.mail.LocalMail;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.jupiter.api.Assertions.*;

/** Suppliers: create, edit, details, view, popup, credit limit; supplier journals: bulk write, view, print, revert, ledger. */
class SupplierJobsTest extends PageHarness {
    /**
     * Static, so one in-process mail server serves the whole class; mailedSupplier points the
     * application at it.
     */
    @RegisterExtension
    static GreenMailExtension mail = LocalMail.server();

    @BeforeEach
    void clean() {
        // Emptied wholesale so no journal, invoice or voucher left by an earlier test leaks into
        // the counts and balances asserted below.
        for (String t : new String[]{"supp_journals", "supplier_invoice", "pvoucher"}) {
            db.executeUpdate("delete from `" + t + "`");
        }
        db.executeUpdate("delete from `suppliers` where `ID`>1"); // supplier 1 ships with the schema
        db.executeUpdate("delete from `suppliers_cust` where `__ID`>1");
        // Customers are dropped before as well as after each test, so leftovers from a run that
        // stopped before its @AfterEach cannot affect this one.
        dropCustomers();
        // Permission codes granted to the test user; mailedSupplier logs in again with a smaller
        // set.
        login("107", "108", "109", "110", "111", "157", "202", "246", "247", "533", "534", "535");
        ac.putSetting("JournalRevertionLimit", "2"); // days a journal stays revertible
        ac.putSetting("ExpenseEditLimit", "2"); // days a payment voucher stays revertible
    }

    /** Other parts' tests seed customers under fixed IDs with insert ignore: leave none of ours behind; walk-in customers 0 and 1 ship with the schema. */
    @AfterEach
    void dropCustomers() {
        db.executeUpdate("delete from `customers` where `ID`>1");
        db.executeUpdate("delete from `customers_cust` where `__ID`>1");
    }

    /**
     * Posts the create form and returns the new supplier's ID, looked up by company name, so names
     * must be unique within a test; the lookup gives null if the create was refused. The mobile
     * number is built from the name's length, so "Acme Ltd" gets 08028.
     */
    private String create(String company, String contact) {
        render(new SupplierCreateServlet(), "POST", "rpMode", "4", "CompanyName", company, "ContactName", contact,
                "Address", "2 Dock Rd", "State_Region", "Lagos", "Country", "NG", "MobileNumber", "0802" + company.length());
        return value("select `ID` from `suppliers` where `CompanyName`='" + company + "'");
    }

    /**
     * Each journal takes five consecutive lines in this order: date, supplier ID, amount, remarks,
     * type. All lines are joined with newlines into one ItemsData value.
     */
    private String journals(String... lines) {
        return render(new SuppJournalWriteBulkServlet(), "POST", "rpMode", "4", "Currency", "0", "ItemsData", String.join("\n", lines));
    }

    @Test
    void createEditViewDetailsAndCreditLimit() {
        String acme = create("Acme Ltd", "Wile E");
        String bolt = create("Bolt Co", "Usain");
        // A freshly created supplier is active, so Status reads 1.
        assertEquals("Wile E|Lagos|1", value("select concat_ws('|',`ContactName`,`State_Region`,`Status`) from `suppliers` where `ID`=" + acme));
        // Creating a supplier also adds a suppliers_cust row under the same ID.
        assertEquals(acme, value("select `__ID` from `suppliers_cust` where `__ID`=" + acme));
        // Missing ContactName and an empty Address must be refused with a "not provided" message,
        // and no row may be written.
        String missing = render(new SupplierCreateServlet(), "POST", "rpMode", "4", "CompanyName", "Nowhere Inc", "Address", "");
        assertTrue(missing.contains("not provided"), missing);
        assertNull(value("select `ID` from `suppliers` where `CompanyName`='Nowhere Inc'"));

        render(new SupplierEditServlet(), "POST", "rpMode", "5", "ID", bolt, "CompanyName", "Bolt Group", "ContactName", "Usain",
                "Address", "3 Track Ln", "State_Region", "Abuja", "Country", "NG", "Status", "1");
        assertEquals("Bolt Group|Abuja", value("select concat_ws('|',`CompanyName`,`State_Region`) from `suppliers` where `ID`=" + bolt));

        // The list must show the edited name "Bolt Group", not the one it was created with.
        String view = render(new SupplierViewServlet(), "GET", "rpMode", "1");
        assertTrue(view.contains("Acme Ltd") && view.contains("Bolt Group"), view);
        String details = render(new SupplierDetailsServlet(), "GET", "ID", acme);
        assertTrue(details.contains("Wile E") && details.contains("2 Dock Rd"), details);
        // Even a supplier with no transactions gets a rate page with a Total row.
        String rate = render(new SupplyRateServlet(), "GET", "rpMode", "1", "SupplierID", acme, "Grouping", "1");
        assertTrue(rate.contains("Total"), rate);
        String pop = render(new SupplierPopServlet(), "GET", "rpMode", "1");
        assertTrue(pop.contains("Acme Ltd") && pop.contains("Bolt Group"), pop);
        // maxallowedrecords of 1 pages to a single row, while the footer still reports the count
        // of every active supplier with ID above 0, which includes the schema's supplier 1.
        String onePage = render(new SupplierPopServlet(), "GET", "rpMode", "1", "maxallowedrecords", "1");
        String all = value("select count(*) from `suppliers` where `Status`=1 and `ID`>0");
        assertTrue(onePage.contains("Records: 1 out of " + all), onePage.replaceAll("(?s)<script.*?</script>", ""));

        // "2,000" is accepted with its thousands separator and stored as 2000; "abc" is refused.
        render(new SupplierCreditLimitServlet(), "POST", "rpMode", "5", "ID", acme, "NewLimit", "2,000");
        assertEquals("2000", value("select `CreditLimit` from `suppliers` where `ID`=" + acme));
        String none = render(new SupplierCreditLimitServlet(), "POST", "rpMode", "5", "ID", acme, "NewLimit", "abc");
        assertTrue(none.contains("New Limit not provided"), none);

        // "Any" status lists a disabled supplier too, and the CSV quotes a name holding a comma
        db.executeUpdate("update `suppliers` set `Status`=0,`CompanyName`='Bolt, Group' where `ID`=" + bolt);
        // rpMode 8 gives the CSV export; an empty Status means any status, so the disabled
        // supplier is listed too.
        String csv = render(new SupplierViewServlet(), "GET", "rpMode", "8", "Status", "");
        assertTrue(csv.contains(",\"Bolt, Group\","), csv);
    }

    @Test
    void creditLimitPageShowsTheSupplierAsText() {
        // Names holding HTML and quote characters must come back escaped: & as &amp;, < as &lt;,
        // and ' as &#39;.
        String tom = create("Tom & Jerry <b>", "O'Neil <i>");
        String page = render(new SupplierCreditLimitServlet(), "GET", "ID", tom);
        assertTrue(page.contains("Tom &amp; Jerry &lt;b&gt;") && page.contains("O&#39;Neil &lt;i&gt;"), page);
    }

    @Test
    void bulkJournalsViewPrintLedgerAndRevert() {
        String acme = create("Acme Ltd", "Wile E");
        String bolt = create("Bolt Co", "Usain");
        // Journal dates come from the database's UTC_DATE so they match the server's clock and
        // stay inside the two-day revert limit.
        String day = value("select UTC_DATE()");
        // Type 1 raises Acme's balance by 300 and type 0 lowers it by 100, giving 200; Bolt's 40
        // goes to a different supplier.
        String written = journals(day, acme, "300", "goods on credit", "1", day, acme, "100", "part payment", "0", day, bolt, "40", "fees", "1");
        assertTrue(written.contains("reply status=\"1\""), written);
        assertEquals("200", value("select `SCurrentBal` from `suppliers` where `ID`=" + acme));
        // Empty remarks are refused; the count of 3 below shows this call wrote nothing.
        String noRemarks = journals(day, acme, "5", "", "1");
        assertTrue(noRemarks.contains("Remarks  not provided"), noRemarks);
        assertEquals("3", value("select count(*) from `supp_journals`"));

        // getCoreSql's query is wrapped as a subquery and counted: the three journals written
        // above.
        String core = new JournalViewQueryServlet().getCoreSql(request("GET"), new StringBuilder(), db, ac, "");
        assertEquals("3", value("select count(*) from (" + core + ") q"), core);
        core = new SupplierViewQuery().getCoreSql(request("GET"), new StringBuilder(), db, ac, "");
        // ID>1 leaves out the schema's supplier, leaving the two created here.
        assertEquals("2", value("select count(*) from (" + core + ") q where `ID`>1"), core);
        String view = render(new JournalViewServlet(), "GET", "rpMode", "1");
        assertTrue(view.contains("goods on credit") && view.contains("fees"), view);
        String first = value("select `ID` from `supp_journals` where `Remarks`='goods on credit'");
        String print = render(new SupplierJournalPrinterServlet(), "GET", "ID", first);
        
        // The amount prints with two decimals; script and style blocks are stripped only from the
        // failure message.
        assertTrue(print.contains("Acme Ltd") && print.contains("300.00"), print.replaceAll("(?s)<script.*?</script>|<style.*?</style>", ""));
        String ledger = render(new SupplierLedgerServlet(), "GET", "rpMode", "1", "SupplierID", acme);
        
        // The ledger's running balance reaches 200.00 after the 300 credit and the 100 payment.
        assertTrue(ledger.contains("goods on credit") && ledger.contains("part payment") && ledger.contains("200.00"), ledger);

        // Customer 5 is seeded for the combined ledger; dropCustomers removes it after the test.
        db.executeUpdate("insert into `customers` set `ID`=5,`FirstName`='Ada',`LastName`='Lovelace',`UserID`=1");
        db.executeUpdate("insert into `customers_cust` set `__ID`=5");
        String both = render(new SupplierCustomerLedgerServlet(), "GET", "rpMode", "1", "SupplierID", acme, "CustomerID", "5");
        assertTrue(both.contains("goods on credit") && both.contains("Lovelace"), both);
        // Asking for the combined ledger without a CustomerID must throw.
        assertThrows(IllegalStateException.class, () -> render(new SupplierCustomerLedgerServlet(), "GET", "rpMode", "1", "SupplierID", acme));

        // reverting the first journal takes its 300 back off the balance and leaves the later one in the chain
        String confirm = render(new SupplierTransactionRevert(), "GET", "ID", first);

        // GET only shows the confirmation page; the POST with revertjournal performs the revert.
        assertTrue(confirm.contains("Supplier Journal ID"), confirm);
        render(new SupplierTransactionRevert(), "POST", "ID", first, "revertjournal", "1");
        // 200 minus the reverted 300 is -100, and the later journal's stored balance is recomputed
        // from 0 - 100 to the same -100.
        assertEquals("-100", value("select `SCurrentBal` from `suppliers` where `ID`=" + acme));
        assertEquals("-100", value("select `SCurrentBal` from `supp_journals` where `Remarks`='part payment'"));
        assertNull(value("select `ID` from `supp_journals` where `ID`=" + first));
        String unknown = render(new SupplierTransactionRevert(), "GET", "ID", "99999");
        // An unknown journal ID yields no confirmation page.
        assertFalse(unknown.contains("Supplier Journal ID"), unknown);
    }

    @Test
    void bulkJournalsWithAFailingLaterRowWriteNoneOfTheirRows() {
        String acme = create("Acme Ltd", "Wile E");
        String day = value("select UTC_DATE()");
        // The second row's zero amount is refused, and the valid first row must not be written
        // either.
        String failed = journals(day, acme, "300", "goods on credit", "1", day, acme, "0", "fees", "1");
        assertTrue(failed.contains("Amount   not provided"), failed);
        // A journal count of 0 and a balance still at 0 show the whole batch was dropped; the
        // response is passed as the failure message.
        assertEquals("0|0", value("select count(*) from `supp_journals`") + "|" + value("select `SCurrentBal`+0 from `suppliers` where `ID`=" + acme), failed);
    }

    @Test
    void journalWriteAndServiceInvoices() {
        String acme = create("Acme Ltd", "Wile E");
        String day = value("select UTC_DATE()");
        // Type 1 with amount 80 raises the balance from 0 to 80.
        String debit = render(new SupplierJournalWriteServlet(), "POST", "rpMode", "4", "Date", day, "SupplierID", acme, "Type", "1",
                "Currency", "0", "Amount", "80", "Remarks", "direct credit");
        assertTrue(debit.contains("reply status=\"1\""), debit);
        assertEquals("80", value("select `SCurrentBal` from `suppliers` where `ID`=" + acme));
        String noAmount = render(new SupplierJournalWriteServlet(), "POST", "rpMode", "4", "Date", day, "SupplierID", acme, "Type", "1",
                "Currency", "0", "Amount", "", "Remarks", "nothing");
        assertTrue(noAmount.contains("Amount   not provided"), noAmount);

        // an unpaid service invoice credits the supplier through a journal of its own, net of withholding tax
        String invoice = render(new SuppInvoiceWriteServlet(), "POST", "rpMode", "4", "SupplierID", acme, "Date", day, "PaymentDueDate", day,
                "Currency", "0", "AmountMain", "500", "WHTax", "50", "PaymentStatus", "0", "BatchRefNo", "INV-9", "Description", "cleaning");
        // The 500 invoice less 50 withholding tax is credited as a 450 journal, so the balance
        // goes from 80 to 530.
        assertTrue(invoice.contains("Service Invoice with ID"), invoice);
        String id = value("select `ID` from `supplier_invoice` where `BatchRefNo`='INV-9'");
        assertEquals("530", value("select `SCurrentBal` from `suppliers` where `ID`=" + acme));
        String journal = value("select `JournalID` from `supplier_invoice` where `ID`=" + id);
        assertEquals("450", value("select `Amount` from `supp_journals` where `ID`=" + journal));
        // An empty description is refused with the field named in the message.
        String noDescription = render(new SuppInvoiceWriteServlet(), "POST", "rpMode", "4", "SupplierID", acme, "Date", day,
                "Currency", "0", "AmountMain", "10", "Description", "");
        assertTrue(noDescription.contains("Description  not provided"), noDescription);

        String view = render(new SupplierInvoiceViewServlet(), "GET", "rpMode", "1");
        assertTrue(view.contains("INV-9") && view.contains("cleaning"), view);
        String details = render(new SuppInvoiceViewDetailsServlet(), "GET", "ID", id);
        assertTrue(details.contains("INV-9"), details);

        // marking it paid pays the supplier through a payment voucher
        render(new SuppInvoiceViewDetailsServlet(), "POST", "rpMode", "4", "save2", "1", "ID", id, "Date", day, "SupplierAmount", "450");
        // save2 marks the invoice paid with 450; the voucher pays that out, taking the balance
        // from 530 back to 80.
        assertEquals("1|450", value("select concat_ws('|',`PaymentStatus`,`PaidAmount`) from `supplier_invoice` where `ID`=" + id));
        assertEquals("80", value("select `SCurrentBal` from `suppliers` where `ID`=" + acme));
        String voucher = value("select `PVoucherID` from `supplier_invoice` where `ID`=" + id);
        assertEquals("450", value("select `Amount` from `pvoucher` where `ID`=" + voucher));

        // An empty reason is refused before anything is removed.
        String noReason = render(new SupplierInvoiceDeleteServlet(), "POST", "ID", id, "revertinvoice", "1", "Reason", "");
        assertTrue(noReason.contains("You did not specify your reason"), noReason);
        render(new SupplierInvoiceDeleteServlet(), "POST", "ID", id, "revertinvoice", "1", "Reason", "duplicate");
        assertNull(value("select `ID` from `supplier_invoice` where `ID`=" + id));
        assertNull(value("select `ID` from `supp_journals` where `ID`=" + journal));
        // Deleting the invoice also removes its journal, and the balance stays at 80.
        assertEquals("80", value("select `SCurrentBal` from `suppliers` where `ID`=" + acme));
    }

    @Override
    protected MockHttpServletRequest newRequest(String method) {
        // Every request here comes from LocalMail.finishingRequest, which the two mail tests rely
        // on to receive mail sent once the request has finished.
        return LocalMail.finishingRequest(context, method);
    }

    /** A supplier with an e-mail address, mailed its transactions by a user who writes journals; returns its ID. */
    private String mailedSupplier() {
        String acme = create("Acme Ltd", "Wile E");
        db.executeUpdate("update `suppliers` set `Email`='acme@example.com' where `ID`=" + acme);
        // Aims the application's outgoing mail at the GreenMail server registered above.
        LocalMail.pointAt(db, mail);
        login("109", "110", "33"); // 33: the print links, built from the request
        // Turns on mailing of supplier transactions, so writing a journal sends the supplier a
        // message.
        ac.putSetting("EmailSupplierTransaction", "1");
        return acme;
    }

    @Test
    void journalMailGoesOutAfterTheRequestHasFinished() throws Exception {
        // The lambda builds and renders the request and hands it back to the helper, which returns
        // the body of the mail received.
        String body = LocalMail.mailAfterRequest(mail, db, () -> {
            String acme = mailedSupplier();
            MockHttpServletRequest rq = request("POST", "rpMode", "4", "Date", value("select UTC_DATE()"), "SupplierID", acme, "Type", "1",
                    "Currency", "0", "Amount", "80", "Remarks", "direct credit");
            render(new SupplierJournalWriteServlet(), rq);
            return rq;
        });
        // The mailed body must carry the remarks and the amount formatted with two decimals.
        assertTrue(body.contains("direct credit") && body.contains("80.00"), body);
    }

    @Test
    void bulkJournalMailGoesOutAfterTheRequestHasFinished() throws Exception {
        String body = LocalMail.mailAfterRequest(mail, db, () -> {
            String acme = mailedSupplier();
            // A single bulk row of type 1 for 60.
            MockHttpServletRequest rq = request("POST", "rpMode", "4", "Currency", "0", "ItemsData", String.join("\n", value("select UTC_DATE()"), acme, "60", "crates returned", "1"));
            render(new SuppJournalWriteBulkServlet(), rq);
            return rq;
        });
        assertTrue(body.contains("crates returned") && body.contains("60.00"), body);
    }

    @Test
    void serviceInvoiceWhoseJournalIsPastItsLimitIsKept() {
        String acme = create("Acme Ltd", "Wile E");
        String day = value("select UTC_DATE()");
        render(new SuppInvoiceWriteServlet(), "POST", "rpMode", "4", "SupplierID", acme, "Date", day, "PaymentDueDate", day,
                "Currency", "0", "AmountMain", "500", "PaymentStatus", "0", "BatchRefNo", "INV-9", "Description", "cleaning");
        // A limit of 0 days puts the invoice's journal, written today, past its revert window, so
        // the deletion must be refused.
        ac.putSetting("JournalRevertionLimit", "0");
        String kept = render(new SupplierInvoiceDeleteServlet(), "POST", "ID", value("select `ID` from `supplier_invoice`"), "revertinvoice", "1", "Reason", "duplicate");
        // The refused request's uncommitted work is rolled back, as closing its connection would;
        // one invoice and a balance of 500 (no withholding tax here) show nothing was removed.
        db.rollbackSafely("the request's connection closes uncommitted");
        assertEquals("1|500", value("select count(*) from `supplier_invoice`") + "|" + value("select `SCurrentBal` from `suppliers` where `ID`=" + acme), kept);
    }
}
