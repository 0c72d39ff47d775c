/*
 * Imports customers from a CSV file in two posts: the upload returns a column-mapping form, and
 * the second post applies the chosen mapping. newRequest builds a multipart request carrying the
 * csv field only while that field is set, and the test clears it after the upload so the mapping
 * post is a plain request. It then checks the stored customers and that only the row with a
 * balance posts a journal.
 */
package app.customer;

import app.PageHarness;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.mock.web.MockPart;

import static org.junit.jupiter.api.Assertions.*;

/** Customers imported from a CSV file: the upload, the column mapping, and an opening balance posted as a journal. */
class CustomerImportTest extends PageHarness {
    /**
     * Non-null only while the upload is rendered.
     */
    private String csv;

    @Override
    protected MockHttpServletRequest newRequest(String method) {
        if (csv == null) {
            return super.newRequest(method);
        }
        MockMultipartHttpServletRequest rq = new MockMultipartHttpServletRequest(context);
        rq.setContentType("multipart/form-data; boundary=x");
        // The file goes in a part named file_csv, and the whole text is encoded as UTF-8.
        rq.addPart(new MockPart("file_csv", "customers.csv", csv.getBytes(StandardCharsets.UTF_8)));
        return rq;
    }

    @Test
    void customersAreImportedAndAnOpeningBalanceBecomesAJournal() {
        db.executeUpdate("delete from `journals`");
        db.executeUpdate("delete from `customers` where `ID`>1"); // walk-in customers 0 and 1 ship with the schema
        db.executeUpdate("delete from `customers_cust` where `__ID`>1");
        login("3", "18");
        // The second row has five values, so its balance is empty and only Ada's 150 posts a
        // journal, which makes the count at the end 1.
        csv = "First,Last,Firm,Street,Mobile,Balance\nAda,Obi,Obi Stores,1 Market Rd,0801,150\nTunde,Bello,,2 Canal St,0802\n"; // a short last row: its missing balance is empty
        String mapForm = render(new CustomerCreateImport(), "POST", "action", "1", "rowheader", "1");
        // Cleared so the mapping post below is not sent as another upload.
        csv = null;
        assertTrue(mapForm.contains("<select name='MobileNumber'>"), mapForm);
        String done = render(new CustomerCreateImport(), "POST", "action", "2", "FirstName", "First", "LastName", "Last",
                "CompanyName", "Firm", "Address", "Street", "MobileNumber", "Mobile", "CurrentBal", "Balance");
        assertEquals("Ada|Obi|0801,Tunde|Bello|0802",
                value("select group_concat(concat_ws('|',`FirstName`,`LastName`,`MobileNumber`) order by `FirstName`) from `customers` where `ID`>1"), done);
        String ada = value("select `ID` from `customers` where `FirstName`='Ada'");
        // Type 1 with the amount rounded to 150 is the journal made from Ada's opening balance.
        assertEquals("1|150", value("select concat_ws('|',`Type`,round(`Amount`)) from `journals` where `CustomerID`=" + ada), done);
        assertEquals("1", value("select count(*) from `journals`"));
    }
}
