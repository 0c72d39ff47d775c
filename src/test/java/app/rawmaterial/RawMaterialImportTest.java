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
    private String csv;

    @Override
    protected MockHttpServletRequest newRequest(String method) {
        if (csv == null) {
            return super.newRequest(method);
        }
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
        db.executeUpdate("insert into `rawmaterials` (`Name`,`Measure`,`Price`) values ('Flour','KG',2)");
        csv = "Name,Unit,Cost\nSalt,KG,1.5\nYeast,PKT,3\nFlour,BAG,9\n";
        String mapForm = render(new RawMaterialImport(), "POST", "action", "1", "rowheader", "1");
        csv = null;
        assertTrue(mapForm.contains("<select name='Name'>"), mapForm);
        String done = render(new RawMaterialImport(), "POST", "action", "2", "Name", "Name", "Measure", "Unit", "Price", "Cost");
        assertEquals("Flour|KG|2,Salt|KG|1.5,Yeast|PKT|3", value("select group_concat(concat_ws('|',`Name`,`Measure`,`Price`+0) order by `Name`) from `rawmaterials`"), done);
        assertEquals("2", value("select count(*) from `rawmaterials_cust`"), done);
    }
}
