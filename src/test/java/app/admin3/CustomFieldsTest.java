/*
 * Tests the custom-field admin pages. Fields are posted as parallel arrays, where the i-th entry
 * of field[], field_type[], length[] and the flags describes one field. The tests then check the
 * column type in information_schema and the row in the matching `_fields` table. `noCustomFields`
 * runs both before and after each test, so every test starts and ends with none of these columns
 * or field rows.
 */
package app.admin3;

import app.PageHarness;
import app.web2.BaseServlet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CustomFieldsTest extends PageHarness {

    @BeforeEach
    @AfterEach
    void noCustomFields() {
        // "if exists" lets the cleanup run whether or not a test created the column.
        db.executeUpdate("alter table `staff_cust` drop column if exists `Blood_Group`, drop column if exists `Shoe_Size`");
        // Every staff field row goes, not only the test's, so the count checked after a delete is
        // exact.
        db.executeUpdate("delete from `staff_cust_fields`");
        for (String table : new String[]{"staff_cust", "suppliers_cust", "rawmaterials_cust"}) {
            db.executeUpdate("alter table `" + table + "` drop column if exists `Sizes`");
            db.executeUpdate("delete from `" + table + "_fields` where `FieldName`='Sizes'");
        }
    }

    /**
     * Returns the lower-case type name, or null when the column is absent, because `value` gives
     * null with no row.
     */
    private String column(String name) {
        return value("select `DATA_TYPE` from information_schema.`COLUMNS` where `TABLE_SCHEMA`=database()"
                + " and `TABLE_NAME`='staff_cust' and `COLUMN_NAME`='" + name + "'");
    }

    @Test
    void staffFieldsAreAddedAndDeleted() {
        login("182");
        // Two fields: VARCHAR(5) and INT with an empty length.
        String added = render(new CustFieldsServlet(), "POST", "rpMode", "5", "addfieldstotable", "1",
                "field[]", "Blood_Group", "field[]", "Shoe_Size", "field_type[]", "VARCHAR", "field_type[]", "INT",
                "length[]", "5", "length[]", "", "ShowSearch[]", "1", "ShowSearch[]", "0", "ShowView[]", "1", "ShowView[]", "",
                "ListValues[]", "", "ListValues[]", "");
        assertTrue(added.contains("Specified Fields added"), added);
        assertEquals("varchar", column("Blood_Group"));
        assertEquals("int", column("Shoe_Size"));
        // The label comes from the field name with its underscore turned into a space.
        assertEquals("Blood Group", value("select `FieldLabel` from `staff_cust_fields` where `FieldName`='Blood_Group'"));

        // "Hat" and "hat" differ only in case, and the page still rejects them as duplicates.
        String twice = render(new CustFieldsServlet(), "POST", "rpMode", "5", "addfieldstotable", "1",
                "field[]", "Hat", "field[]", "hat", "field_type[]", "INT", "field_type[]", "INT", "length[]", "", "length[]", "");
        assertTrue(twice.contains("Duplicate Additional Fields Provided"), twice);

        String deleted = render(new CustFieldsServlet(), "POST", "rpMode", "5", "deletefield", "1", "Field", "Shoe_Size");
        // The message is matched with its two spaces as written.
        assertTrue(deleted.contains("Specified Field  Deleted"), deleted);
        assertNull(column("Shoe_Size"));
        // Only Blood_Group is left after Shoe_Size is deleted.
        assertEquals("1", value("select count(*) from `staff_cust_fields`"));
        assertTrue(render(new CustFieldsServlet(), "POST", "rpMode", "5", "getfields", "1").contains("Blood_Group"));
    }

    @Test
    void listValuesWithApostrophesAreStoredAndListedAsTyped() {
        login("170", "171", "182");
        // Each entry pairs a page with the prefix of the `_cust_fields` table it writes.
        Object[][] pages = {{new CustFieldsServlet(), "staff"}, {new CustFieldsServlet2(), "suppliers"}, {new AdminSettCustFields8(), "rawmaterials"}};
        for (Object[] page : pages) {
            BaseServlet servlet = (BaseServlet) page[0];
            render(servlet, "POST", "rpMode", "5", "addfieldstotable", "1", "field[]", "Sizes", "field_type[]", "LIST", "length[]", "30",
                    "ShowSearch[]", "1", "ShowView[]", "1", "ShowOnPrintOut[]", "1", "ListValues[]", "Men's,Women's");
            // The servlet's info string names the failing page in the assertion message.
            assertEquals("Men's,Women's", value("select `ListValues` from `" + page[1] + "_cust_fields` where `FieldName`='Sizes'"), servlet.getServletInfo());
            String list = render(servlet, "POST", "rpMode", "5", "getfields", "1");
            // The value is stored with raw apostrophes but listed with each escaped as &#39;, so
            // no unescaped "Men's" appears on the page.
            assertTrue(list.contains("<td>Men&#39;s,Women&#39;s</td>"), list);
            assertFalse(list.contains("Men's"), list);
        }
    }
}
