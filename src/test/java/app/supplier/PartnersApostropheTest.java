/*
 * Checks that text containing an apostrophe reaches the database unchanged when it is posted
 * through the customer, supplier, supplier journal, supplier invoice and purchase order pages.
 * Each test logs in with access codes, posts form fields through render, and reads columns back
 * with value. It often joins several columns with concat_ws so that one assertEquals covers them
 * all. The clean method runs before and after every test, so each test starts from the rows the
 * schema ships with, and suppliers are inserted directly with fixed IDs.
 */
package app.supplier;

import app.PageHarness;
import app.customer.CustomerCreateServlet;
import app.customer.CustomerEditServlet;
import app.purchaseorder.PurchaseOrderEditServlet;
import app.purchaseorder.PurchaseOrderWriteServlet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Customers, supplier journals and invoices, purchase orders: a text with an apostrophe is stored as typed. */
class PartnersApostropheTest extends PageHarness {

    /**
     * Cleaning after each test as well as before leaves the tables empty for whatever runs next.
     */
    @BeforeEach
    @AfterEach
    void clean() {
        for (String t : new String[]{"supp_journals", "supplier_invoice", "porder_b", "porder_b_cust", "porder_items", "account_journal", "account_entries", "account_bal"}) {
            db.executeUpdate("delete from `" + t + "`");
        }
        // supplierWithApostropheIsJournaledWithAccrualOn points journal types 11 and 12 at
        // accounts, and this reset returns both mappings to 0 for the other tests.
        db.executeUpdate("update `account_mapping` set `Debit`=0,`Credit`=0 where `JournalType` in (11,12)");
        // walk-in customers 0 and 1 and supplier 1 ship with the schema
        for (String t : new String[]{"customers", "suppliers"}) {
            // Each party table has a companion _cust table keyed by __ID, so both are trimmed to
            // the same IDs and a row never outlives its detail row.
            db.executeUpdate("delete from `" + t + "` where `ID`>1");
            db.executeUpdate("delete from `" + t + "_cust` where `__ID`>1");
        }
    }

    @Test
    void customerNameAndAddress() {
        login("3", "49");
        // rpMode 4 is used for every create in this file and 5 for every edit. The single CustName
        // is expected back as LastName O'Brien, so the page must split the full name and keep the
        // apostrophe in the last part.
        render(new CustomerCreateServlet(), "POST", "rpMode", "4", "CustName", "Pat O'Brien", "MobileNumber", "08030000701", "Address", "1 King's Rd");
        // The mobile number is the lookup key because the ID is assigned on insert.
        String id = value("select `ID` from `customers` where `MobileNumber`='08030000701'");
        // concat_ws('|', ...) joins both columns, so a dropped or doubled apostrophe in either
        // one, such as O''Brien, fails the match.
        assertEquals("O'Brien|1 King's Rd", value("select concat_ws('|',`LastName`,`Address`) from `customers` where `ID`=" + id));
        // The edit posts the whole record under the ID just created, with new last name and
        // address values that both contain an apostrophe.
        render(new CustomerEditServlet(), "POST", "rpMode", "5", "ID", id, "FirstName", "Pat", "LastName", "O'Neill",
                "MobileNumber", "08030000701", "Address", "2 Queen's Rd", "Status", "1", "UserID", "1");
        assertEquals("O'Neill|2 Queen's Rd", value("select concat_ws('|',`LastName`,`Address`) from `customers` where `ID`=" + id));
    }

    @Test
    void supplierNameAndAddress() {
        login("107");
        render(new SupplierCreateServlet(), "POST", "rpMode", "4", "CompanyName", "O'Hara Ltd", "ContactName", "Pat O'Brien",
                "Address", "1 King's Rd", "State_Region", "Lagos", "Country", "NG", "MobileNumber", "08030000702");
        // One query checks company, contact and address together, and the row is found by its
        // mobile number.
        assertEquals("O'Hara Ltd|Pat O'Brien|1 King's Rd", value("select concat_ws('|',`CompanyName`,`ContactName`,`Address`) from `suppliers` where `MobileNumber`='08030000702'"));
    }

    @Test
    void supplierJournalsInvoiceAndPurchaseOrder() {
        // Supplier 701 is inserted together with its _cust row, because clean removes every
        // supplier above ID 1.
        db.executeUpdate("insert into `suppliers` set `ID`=701,`CompanyName`='Acme Ltd',`LocationID`=1");
        db.executeUpdate("insert into `suppliers_cust` set `__ID`=701");
        login("109", "154", "156", "533");
        ac.putSetting("StockIntakeEditLimit", "2"); // days an order stays editable
        // The date comes from the database's UTC_DATE, so the posted day matches the server's day
        // and the order stays inside the two-day edit limit.
        String day = value("select UTC_DATE()");
        render(new SupplierJournalWriteServlet(), "POST", "rpMode", "4", "Date", day, "SupplierID", "701", "Type", "1",
                "Currency", "0", "Amount", "80", "Remarks", "Supplier's credit");
        // ItemsData holds two rows of five lines each: date, supplier ID, amount, remark and a
        // final 0 or 1.
        render(new SuppJournalWriteBulkServlet(), "POST", "rpMode", "4", "Currency", "0",
                "ItemsData", String.join("\n", day, "701", "30", "Supplier's returns", "0", day, "701", "5", "Pat's fee", "1"));
        render(new SuppInvoiceWriteServlet(), "POST", "rpMode", "4", "SupplierID", "701", "Date", day, "Currency", "0",
                "AmountMain", "100", "PaymentStatus", "0", "BatchRefNo", "INV-7", "Description", "Driver's wages");
        assertEquals("Driver's wages", value("select `Description` from `supplier_invoice` where `SupplierID`=701"));
        // The invoice also writes a journal whose remark is "Service Invoice :" plus the reference
        // and the description. That makes four remarks in all, sorted by group_concat.
        assertEquals("Pat's fee|Service Invoice :INV-7 Driver's wages|Supplier's credit|Supplier's returns",
                value("select group_concat(`Remarks` order by `Remarks` separator '|') from `supp_journals`"));
        // The expected figures fit 80 - 30 + 5 + 100 = 155. The returns row flagged 0 lowers the
        // balance, and the fee row flagged 1 raises it.
        assertEquals("155", value("select `SCurrentBal` from `suppliers` where `ID`=701"));

        render(new PurchaseOrderWriteServlet(), "POST", "rpMode", "4", "SupplierID", "701", "DateofOrder", day, "Currency", "0",
                "Total", "20", "ANotes", "Buyer's note", "ItemsData", String.join("\n", "11", "1", "2", "10", "_"));
        // The SQL literal doubles the apostrophe because it is written straight into the query;
        // the stored note has a single one.
        String po = value("select `ID` from `porder_b` where `ANotes`='Buyer''s note'");
        // The edit sends the order's ID as both POrderID and ID, adds ToGCRate0, and repeats the
        // same item row with a new note.
        render(new PurchaseOrderEditServlet(), "POST", "rpMode", "5", "POrderID", po, "ID", po, "SupplierID", "701", "DateofOrder", day,
                "Currency", "0", "ToGCRate0", "1", "Total", "20", "ANotes", "Buyer's 2nd note", "ItemsData", String.join("\n", "11", "1", "2", "10", "_"));
        assertEquals("Buyer's 2nd note", value("select `ANotes` from `porder_b` where `ID`=" + po));
    }

    @Test
    void supplierWithApostropheIsJournaledWithAccrualOn() {
        // The doubled quote in the literal stores the name O'Hara Ltd.
        db.executeUpdate("insert into `suppliers` set `ID`=702,`CompanyName`='O''Hara Ltd',`LocationID`=1");
        db.executeUpdate("insert into `suppliers_cust` set `__ID`=702");
        // Debit 4 and credit 6 for journal types 11 and 12 give the journals accounts to post to
        // under accrual accounting.
        db.executeUpdate("update `account_mapping` set `Debit`=4,`DebitMode`=1,`Credit`=6,`CreditMode`=0 where `JournalType` in (11,12)");
        login("109", "154");
        ac.putSetting("AccrualAccounting", "1");
        String day = value("select UTC_DATE()");
        // directjounaltentry is passed as 1 to both the single and the bulk write.
        render(new SupplierJournalWriteServlet(), "POST", "rpMode", "4", "Date", day, "SupplierID", "702", "Type", "1",
                "Currency", "0", "Amount", "80", "Remarks", "credit", "directjounaltentry", "1");
        render(new SuppJournalWriteBulkServlet(), "POST", "rpMode", "4", "Currency", "0", "directjounaltentry", "1",
                "ItemsData", String.join("\n", day, "702", "30", "returns", "0", day, "702", "5", "fee", "1"));
        // An empty Amount is refused with a message, so the balance stays at 80 - 30 + 5 = 55.
        String noAmount = render(new SupplierJournalWriteServlet(), "POST", "rpMode", "4", "Date", day, "SupplierID", "702", "Type", "1",
                "Currency", "0", "Amount", "", "Remarks", "nothing");
        assertTrue(noAmount.contains("Amount   not provided"), noAmount);
        assertEquals("55", value("select `SCurrentBal` from `suppliers` where `ID`=702"));
        // Three account journal rows are expected: one for the single journal and one for each
        // bulk row, with none for the refused write. sum counts each description ending in
        // Name:O'Hara Ltd as 1, and the LIKE pattern doubles the apostrophe.
        assertEquals("3|3", value("select concat(count(*),'|',sum(`Description` like '%Name:O''Hara Ltd')) from `account_journal`"));
    }

    @Test
    void supplierInvoicesAreSearchedByReferenceWithApostrophe() {
        // Supplier 703 gets two invoices: one whose reference and description both contain an
        // apostrophe, and a plain one used to check that unrelated rows are left out.
        db.executeUpdate("insert into `suppliers` set `ID`=703,`CompanyName`='Acme Ltd',`LocationID`=1");
        db.executeUpdate("insert into `suppliers_cust` set `__ID`=703");
        login("533", "534");
        String day = value("select UTC_DATE()");
        render(new SuppInvoiceWriteServlet(), "POST", "rpMode", "4", "SupplierID", "703", "Date", day, "Currency", "0",
                "AmountMain", "100", "PaymentStatus", "0", "BatchRefNo", "INV-O'7", "Description", "Driver's wages");
        render(new SuppInvoiceWriteServlet(), "POST", "rpMode", "4", "SupplierID", "703", "Date", day, "Currency", "0",
                "AmountMain", "40", "PaymentStatus", "0", "BatchRefNo", "INV-8", "Description", "fuel");
        // Searching by the exact reference INV-O'7 must list the first invoice and not the fuel
        // one.
        String found = render(new SupplierInvoiceViewServlet(), "GET", "rpMode", "1", "BatchRefNo", "INV-O'7");
        assertTrue(found.contains("Driver") && !found.contains("fuel"), found);
        found = render(new SupplierInvoiceViewServlet(), "GET", "rpMode", "1", "Description", "Driver's");
        // Only the prefix INV-O is matched, so the check holds however the page writes the
        // apostrophe.
        assertTrue(found.contains("INV-O") && !found.contains("INV-8"), found);
        // An unknown reference lists neither invoice.
        String none = render(new SupplierInvoiceViewServlet(), "GET", "rpMode", "1", "BatchRefNo", "INV-9");
        assertFalse(none.contains("Driver") || none.contains("fuel"), none);
    }
}
