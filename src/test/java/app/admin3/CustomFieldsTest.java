package app.admin3;

import app.PageHarness;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CustomFieldsTest extends PageHarness {

    @BeforeEach
    @AfterEach
    void noCustomFields() {
        db.executeUpdate("alter table `staff_cust` drop column if exists `Blood_Group`, drop column if exists `Shoe_Size`");
        db.executeUpdate("delete from `staff_cust_fields`");
    }

    private String column(String name) {
        return value("select `DATA_TYPE` from information_schema.`COLUMNS` where `TABLE_SCHEMA`=database()"
                + " and `TABLE_NAME`='staff_cust' and `COLUMN_NAME`='" + name + "'");
    }

    @Test
    void staffFieldsAreAddedAndDeleted() {
        login("182");
        String added = render(new CustFieldsServlet(), "POST", "rpMode", "5", "addfieldstotable", "1",
                "field[]", "Blood_Group", "field[]", "Shoe_Size", "field_type[]", "VARCHAR", "field_type[]", "INT",
                "length[]", "5", "length[]", "", "ShowSearch[]", "1", "ShowSearch[]", "0", "ShowView[]", "1", "ShowView[]", "",
                "ListValues[]", "", "ListValues[]", "");
        assertTrue(added.contains("Specified Fields added"), added);
        assertEquals("varchar", column("Blood_Group"));
        assertEquals("int", column("Shoe_Size"));
        assertEquals("Blood Group", value("select `FieldLabel` from `staff_cust_fields` where `FieldName`='Blood_Group'"));

        String twice = render(new CustFieldsServlet(), "POST", "rpMode", "5", "addfieldstotable", "1",
                "field[]", "Hat", "field[]", "hat", "field_type[]", "INT", "field_type[]", "INT", "length[]", "", "length[]", "");
        assertTrue(twice.contains("Duplicate Additional Fields Provided"), twice);

        String deleted = render(new CustFieldsServlet(), "POST", "rpMode", "5", "deletefield", "1", "Field", "Shoe_Size");
        assertTrue(deleted.contains("Specified Field  Deleted"), deleted);
        assertNull(column("Shoe_Size"));
        assertEquals("1", value("select count(*) from `staff_cust_fields`"));
        assertTrue(render(new CustFieldsServlet(), "POST", "rpMode", "5", "getfields", "1").contains("Blood_Group"));
    }
}
