/*
 * Checks the supplier import, which takes two posts to the same servlet. Action 1 uploads a CSV
 * and gets back a column-mapping form, and action 2 maps each supplier field to a CSV header and
 * writes the suppliers. The csv field decides whether newRequest builds a multipart request
 * carrying the file or a plain one. It must therefore be set before the upload and cleared before
 * the mapping post.
 */
package app.supplier;

import app.PageHarness;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.mock.web.MockPart;

import static org.junit.jupiter.api.Assertions.*;

/** Suppliers imported from a CSV file: the upload, then the column mapping. */
class SupplierImportTest extends PageHarness {
    /**
     * Null means plain requests; any other value is sent as the uploaded file on the next request.
     */
    private String csv;

    @Override
    protected MockHttpServletRequest newRequest(String method) {
        if (csv == null) {
            return super.newRequest(method);
        }
        MockMultipartHttpServletRequest rq = new MockMultipartHttpServletRequest(context);
        rq.setContentType("multipart/form-data; boundary=x");
        // The upload travels as the part file_csv with the file name suppliers.csv, encoded as
        // UTF-8 bytes.
        rq.addPart(new MockPart("file_csv", "suppliers.csv", csv.getBytes(StandardCharsets.UTF_8)));
        return rq;
    }

    @Test
    void suppliersAreImportedWithTheirDetailRows() {
        login("107", "109");
        db.executeUpdate("delete from `supp_journals`");
        db.executeUpdate("delete from `suppliers` where `ID`>1"); // supplier 1 ships with the schema
        db.executeUpdate("delete from `suppliers_cust` where `__ID`>1");
        // With rowheader set to 1, the first line is taken as the headers, which leaves two
        // suppliers to import.
        csv = "Contact,Company,Street,Mobile,Balance\nWile E,Acme Ltd,2 Dock Rd,0802,0\nUsain,Bolt Co,3 Track Ln,0803,0\n";
        String mapForm = render(new SupplierImportServlet(), "POST", "action", "1", "rowheader", "1");
        // Cleared here so the mapping post goes out as a plain request.
        csv = null;
        // The mapping form offers a select for each supplier field, including CompanyName.
        assertTrue(mapForm.contains("<select name='CompanyName'>"), mapForm);
        String done = render(new SupplierImportServlet(), "POST", "action", "2", "ContactName", "Contact", "CompanyName", "Company",
                "Address", "Street", "MobileNumber", "Mobile", "SCurrentBal", "Balance");
        // Rows are ordered by CompanyName, so Acme Ltd comes before Bolt Co. The import's reply is
        // passed as the failure message.
        assertEquals("Acme Ltd|Wile E|0802,Bolt Co|Usain|0803",
                value("select group_concat(concat_ws('|',`CompanyName`,`ContactName`,`MobileNumber`) order by `CompanyName`) from `suppliers` where `ID`>1"), done);
        // One _cust detail row is expected for each of the two imported suppliers.
        assertEquals("2", value("select count(*) from `suppliers_cust` where `__ID`>1"), done);
    }
}
