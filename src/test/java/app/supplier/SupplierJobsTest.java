package app.supplier;

import app.PageHarness;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Suppliers: create, edit, details, view, popup, credit limit; supplier journals: bulk write, view, print, revert, ledger. */
class SupplierJobsTest extends PageHarness {

    @BeforeEach
    void clean() {
        for (String t : new String[]{"suppliers", "suppliers_cust", "supp_journals", "customers", "customers_cust"}) {
            db.executeUpdate("delete from `" + t + "`");
        }
        // currency 0 is taken as "not provided" by the journal pages
        db.executeUpdate("replace into `currency` set `ID`=1,`Name`='EUR',`Word`='Euros',`WordFraction`='Cents',`HtmlEntity`='&#8364;',`Country`='Europe',`ToGCRate`=1");
        login("107", "108", "109", "110", "111", "202", "246", "247");
    }

    private String create(String company, String contact) {
        render(new SupplierCreateServlet(), "POST", "rpMode", "4", "CompanyName", company, "ContactName", contact,
                "Address", "2 Dock Rd", "State_Region", "Lagos", "Country", "NG", "MobileNumber", "0802" + company.length());
        return value("select `ID` from `suppliers` where `CompanyName`='" + company + "'");
    }

    private String journals(String... lines) {
        return render(new SuppJournalWriteBulkServlet(), "POST", "rpMode", "4", "Currency", "1", "ItemsData", String.join("\n", lines));
    }

    @Test
    void createEditViewDetailsAndCreditLimit() {
        String acme = create("Acme Ltd", "Wile E");
        String bolt = create("Bolt Co", "Usain");
        assertEquals("Wile E|Lagos|1", value("select concat_ws('|',`ContactName`,`State_Region`,`Status`) from `suppliers` where `ID`=" + acme));
        assertEquals(acme, value("select `__ID` from `suppliers_cust` where `__ID`=" + acme));
        String missing = render(new SupplierCreateServlet(), "POST", "rpMode", "4", "CompanyName", "Nowhere Inc", "Address", "");
        assertTrue(missing.contains("not provided"), missing);
        assertNull(value("select `ID` from `suppliers` where `CompanyName`='Nowhere Inc'"));

        render(new SupplierEditServlet(), "POST", "rpMode", "5", "ID", bolt, "CompanyName", "Bolt Group", "ContactName", "Usain",
                "Address", "3 Track Ln", "State_Region", "Abuja", "Country", "NG", "Status", "1");
        assertEquals("Bolt Group|Abuja", value("select concat_ws('|',`CompanyName`,`State_Region`) from `suppliers` where `ID`=" + bolt));

        String view = render(new SupplierViewServlet(), "GET", "rpMode", "1");
        assertTrue(view.contains("Acme Ltd") && view.contains("Bolt Group"), view);
        String details = render(new SupplierDetailsServlet(), "GET", "ID", acme);
        assertTrue(details.contains("Wile E") && details.contains("2 Dock Rd"), details);
        String rate = render(new SupplyRateServlet(), "GET", "rpMode", "1", "SupplierID", acme, "Grouping", "1");
        assertTrue(rate.contains("Total"), rate);
        String pop = render(new SupplierPopServlet(), "GET", "rpMode", "1");
        assertTrue(pop.contains("Acme Ltd") && pop.contains("Bolt Group"), pop);

        render(new SupplierCreditLimitServlet(), "POST", "rpMode", "5", "ID", acme, "NewLimit", "2,000");
        assertEquals("2000", value("select `CreditLimit` from `suppliers` where `ID`=" + acme));
        String none = render(new SupplierCreditLimitServlet(), "POST", "rpMode", "5", "ID", acme, "NewLimit", "abc");
        assertTrue(none.contains("New Limit not provided"), none);
    }

    @Test
    void bulkJournalsViewPrintLedgerAndRevert() throws Exception {
        String acme = create("Acme Ltd", "Wile E");
        String bolt = create("Bolt Co", "Usain");
        String day = value("select UTC_DATE()");
        String written = journals(day, acme, "300", "goods on credit", "1", day, acme, "100", "part payment", "0", day, bolt, "40", "fees", "1");
        assertTrue(written.contains("reply status=\"1\""), written);
        assertEquals("200", value("select `SCurrentBal` from `suppliers` where `ID`=" + acme));
        String noRemarks = journals(day, acme, "5", "", "1");
        assertTrue(noRemarks.contains("Remarks  not provided"), noRemarks);
        assertEquals("3", value("select count(*) from `supp_journals`"));

        String view = render(new JournalViewServlet(), "GET", "rpMode", "1");
        assertTrue(view.contains("goods on credit") && view.contains("fees"), view);
        String first = value("select `ID` from `supp_journals` where `Remarks`='goods on credit'");
        String print = render(new SupplierJournalPrinterServlet(), "GET", "ID", first);
        
        assertTrue(print.contains("Acme Ltd") && print.contains("300.00"), print.replaceAll("(?s)<script.*?</script>|<style.*?</style>", ""));
        String ledger = render(new SupplierLedgerServlet(), "GET", "rpMode", "1", "SupplierID", acme);
        
        assertTrue(ledger.contains("goods on credit") && ledger.contains("part payment") && ledger.contains("200.00"), ledger);

        db.executeUpdate("insert into `customers` set `ID`=5,`FirstName`='Ada',`LastName`='Lovelace',`UserID`=1");
        db.executeUpdate("insert into `customers_cust` set `__ID`=5");
        String both = render(new SupplierCustomerLedgerServlet(), "GET", "rpMode", "1", "SupplierID", acme, "CustomerID", "5");
        assertTrue(both.contains("goods on credit") && both.contains("Lovelace"), both);
        assertThrows(IllegalStateException.class, () -> render(new SupplierCustomerLedgerServlet(), "GET", "rpMode", "1", "SupplierID", acme));

        // reverting the first journal takes its 300 back off the balance and leaves the later one in the chain
        db.executeUpdate("update `companypref` set `JournalRevertionLimit`=2");
        try {
            login("107", "108", "109", "110", "111", "202", "246", "247");
        } finally {
            db.executeUpdate("update `companypref` set `JournalRevertionLimit`=0");
        }
        String confirm = render(new SupplierTransactionRevert(), "GET", "ID", first);

        assertTrue(confirm.contains("Supplier Journal ID"), confirm);
        render(new SupplierTransactionRevert(), "POST", "ID", first, "revertjournal", "1");
        assertEquals("-100", value("select `SCurrentBal` from `suppliers` where `ID`=" + acme));
        assertNull(value("select `ID` from `supp_journals` where `ID`=" + first));
        String unknown = render(new SupplierTransactionRevert(), "GET", "ID", "99999");
        assertFalse(unknown.contains("Supplier Journal ID"), unknown);
    }
}
