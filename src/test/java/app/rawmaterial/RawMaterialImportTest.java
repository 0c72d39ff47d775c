/*
 * Tests the two-step CSV import for raw materials and for opening stock. The first POST uploads a
 * file and gets back a column-mapping form, and the second POST sends the chosen mapping. The csv
 * field decides which request the harness builds: while it is set, each request is multipart and
 * carries the file. It is cleared between the two steps so that the mapping POST is an ordinary
 * form.
 */
package app.rawmaterial;

import app.PageHarness;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.mock.web.MockPart;

import static org.junit.jupiter.api.Assertions.*;

/** Raw materials imported from a CSV file: the upload, then the column mapping. */
class RawMaterialImportTest extends PageHarness {
    /**
     * Contents of the file to upload, or null for a plain request.
     */
    private String csv;

    @Override
    protected MockHttpServletRequest newRequest(String method) {
        if (csv == null) {
            return super.newRequest(method);
        }
        // The file is carried as the part named file_csv, under the fixed boundary set in the
        // content type.
        MockMultipartHttpServletRequest rq = new MockMultipartHttpServletRequest(context);
        rq.setContentType("multipart/form-data; boundary=x");
        rq.addPart(new MockPart("file_csv", "materials.csv", csv.getBytes(StandardCharsets.UTF_8)));
        return rq;
    }

    @Test
    void materialsAreImportedAndKnownNamesSkipped() {
        login("120");
        db.executeUpdate("delete from `rawmaterials`");
        db.executeUpdate("delete from `rawmaterials_cust`");
        // Flour is seeded with KG and 2, so the final check shows that the CSV's Flour row with
        // BAG and 9 was skipped rather than written over it.
        db.executeUpdate("insert into `rawmaterials` (`Name`,`Measure`,`Price`) values ('Flour','KG',2)");
        csv = "Name,Unit,Cost\nSalt,KG,1.5\nYeast,PKT,3\nFlour,BAG,9\n";
        String mapForm = render(new RawMaterialImport(), "POST", "action", "1", "rowheader", "1");
        csv = null;
        assertTrue(mapForm.contains("<select name='Name'>"), mapForm);
        // Each parameter names a material column and its value names the CSV header to read it
        // from, e.g. Measure taken from Unit and Price from Cost.
        String done = render(new RawMaterialImport(), "POST", "action", "2", "Name", "Name", "Measure", "Unit", "Price", "Cost");
        assertEquals("Flour|KG|2,Salt|KG|1.5,Yeast|PKT|3", value("select group_concat(concat_ws('|',`Name`,`Measure`,`Price`+0) order by `Name`) from `rawmaterials`"), done);
        // Only the two new names, Salt and Yeast, get a custom-field row.
        assertEquals("2", value("select count(*) from `rawmaterials_cust`"), done);
    }

    @Test
    void freshStockIsImportedIntoStock() {
        for (String t : new String[]{"rawmaterials", "rawmaterials_cust", "stocks_rawm", "stockintakes_rawm", "stockintakes_rawm_b", "warehouses"}) {
            db.executeUpdate("delete from `" + t + "`");
        }
        db.executeUpdate("insert into `warehouses` (`ID`,`Name`,`LocationID`,`Enabled`) values (1,'Main Store',1,1)");
        // Logs in with the raw-material modules listed in RawMaterialJobsTest plus 109.
        login(java.util.stream.Stream.concat(java.util.Arrays.stream(RawMaterialJobsTest.MODULES), java.util.stream.Stream.of("109")).toArray(String[]::new));
        csv = "Name,Qty,Cost,Unit\nSalt,20,1.5,KG\nYeast,0,3,PKT\n";
        render(new FreshStockImportServlet(), "POST", "action", "1", "rowheader", "1");
        csv = null;
        // Yeast, imported with quantity 0, comes back with no stock figure through the left join.
        // Salt's 20 at 1.5 gives the batch purchase amount 30, since Yeast adds 0 × 3.
        String done = render(new FreshStockImportServlet(), "POST", "rpMode", "4", "action", "2", "Name", "Name", "Qty", "Qty", "Price", "Cost", "Measure", "Unit",
                "SupplierID", "1", "WareHouseID", "1", "DatePurchased", value("select UTC_DATE()"), "Currency", "0", "ToGCRate0", "1", "BatchRefNo", "OPEN-1");
        assertEquals("Salt|20,Yeast", value("select group_concat(concat_ws('|',`Name`,`UnitsInStock`+0) order by `Name`) from `rawmaterials` left join `stocks_rawm` on `RID`=`rawmaterials`.`ID`"), done);
        assertEquals("OPEN-1|30", value("select concat_ws('|',`BatchRefNo`,`PurchaseAmount`+0) from `stockintakes_rawm_b`"), done);
    }
}
