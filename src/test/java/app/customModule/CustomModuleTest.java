package app.customModule;

import app.PageHarness;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.jupiter.api.Assertions.*;

class CustomModuleTest extends PageHarness {

    private String id, table;

    /** Creates a module through its own page and keeps its id and table, which {@link #dropModule} removes. */
    private String createModule(String description) {
        String made = render(new CustomModuleCreate(), "POST", "rpMode", "5", "createtable", "1", "Description", description);
        id = value("select max(`ID`) from `shareddatabase` where `Description`='" + description + "'");
        table = value("select `TableName` from `shareddatabase` where `ID`=" + id);
        return made;
    }

    @AfterEach
    void dropModule() {
        if (id != null) {
            db.executeUpdate("drop table if exists `" + table + "`");
            db.executeUpdate("delete from `shareddatabase_fields` where `TableID`=" + id);
            db.executeUpdate("delete from `shareddatabase` where `ID`=" + id);
        }
    }

    @Test
    void aModuleGetsFieldsAndRecords() {
        login("43", "44", "55", "59");
        String made = createModule("Visitors");
        assertTrue(made.contains("created"), made);
        render(new StructureEditServlet(), "POST", "TableID", id, "addfieldstotable", "1", "FieldName", "VisitorName",
                "FieldLabel", "Visitor Name", "DataType", "1", "Required", "1", "Editable", "1", "Searchable", "1", "ShowinView", "1");
        String second = render(new StructureEditServlet(), "POST", "TableID", id, "addfieldstotable", "1", "FieldName", "Visits",
                "FieldLabel", "Visits", "DataType", "8", "Required", "0", "Editable", "1", "Searchable", "1", "ShowinView", "1");
        assertTrue(second.contains("Specified Field added"), second);
        assertEquals("2", value("select count(*) from `shareddatabase_fields` where `TableID`=" + id));
        assertEquals("int", value("select `DATA_TYPE` from information_schema.`COLUMNS` where `TABLE_SCHEMA`=database()"
                + " and `TABLE_NAME`='" + table + "' and `COLUMN_NAME`='Visits'"));

        render(new CustomModuleRecordsServlet(), "POST", "rpMode", "5", "TableID", id, "addrecord", "1", "add_input_2", "Ann", "add_input_3", "3");
        render(new CustomModuleRecordsServlet(), "POST", "rpMode", "5", "TableID", id, "addrecord", "1", "add_input_2", "Bo", "add_input_3", "x");
        assertEquals("3", value("select `Visits` from `" + table + "` where `VisitorName`='Ann'"));
        assertEquals("0", value("select `Visits` from `" + table + "` where `VisitorName`='Bo'"));
        String rid = value("select `ID` from `" + table + "` where `VisitorName`='Ann'");
        String shown = render(new CustomModuleRecordsServlet(), "POST", "rpMode", "1", "TableID", id, "showrecord", "1", "rid", rid);
        assertTrue(shown.contains("Ann") && shown.contains("Visitor Name"), shown);

        // an unknown module stops the page before any record is read
        Exception stop = assertThrows(IllegalStateException.class, () -> render(new CustomModuleRecordsServlet(), "POST", "rpMode", "1", "TableID", "99999"));
        assertEquals("Custom module not found or you are not allowed to access it", stop.getCause().getMessage());
    }

    @Test
    void anUnknownModulesQueryPageSaysSo() {
        login("44", "507");
        String page = render(new CustomModuleRecordsQueryServlet(), "GET", "SDID", "99999");
        assertTrue(page.contains("Custom module not found or you are not allowed to access it"), page);
    }

    @Test
    void theModuleEditPagesSayAnUnknownModuleIsNotFound() {
        login("43", "44");
        for (app.web2.BaseServlet page : new app.web2.BaseServlet[]{new CustomModuleEditServlet(), new StructureEditServlet(), new SuperTaskServlet()}) {
            Exception stop = assertThrows(IllegalStateException.class, () -> render(page, "GET", "TableID", "99999"));
            assertEquals("Custom module not found", stop.getCause().getMessage());
        }
    }

    @Test
    void anAmpersandInTheNameAndAnEmptyValueKeepTheirShape() {
        login("43", "44", "55", "59");
        createModule("Tom & Jerry");
        render(new StructureEditServlet(), "POST", "TableID", id, "addfieldstotable", "1", "FieldName", "Notes",
                "FieldLabel", "Notes", "DataType", "1", "Required", "0", "Editable", "1", "Searchable", "1", "ShowinView", "1");
        render(new CustomModuleRecordsServlet(), "POST", "rpMode", "5", "TableID", id, "addrecord", "1", "add_input_2", "");
        String xml = render(new ViewServlet(), "GET", "rpMode", "2", "ID", id);
        assertTrue(xml.contains("Description=\"Tom &amp; Jerry\""), xml);
        String csv = render(new SuperTaskServlet(), "GET", "action", "2", "TableID", id);
        assertTrue(csv.startsWith("\"ID\",\"Notes\"\r\n\"1\",\"\"\r\n"), csv);
    }

    @Test
    void aFieldNameWithAnApostropheNamesItsColumn() {
        login("43", "44", "55", "59");
        createModule("Guests");
        String column = "select `DATA_TYPE` from information_schema.`COLUMNS` where `TABLE_SCHEMA`=database()"
                + " and `TABLE_NAME`='" + table + "' and `COLUMN_NAME`='O''Neil'";
        render(new StructureEditServlet(), "POST", "TableID", id, "addfieldstotable", "1", "FieldName", "O'Neil",
                "FieldLabel", "O'Neil", "DataType", "1", "Required", "0", "Editable", "1", "Searchable", "1", "ShowinView", "1");
        assertEquals("varchar", value(column));
        render(new StructureEditServlet(), "POST", "TableID", id, "edittablefields", "1", "FieldName", "O'Neil",
                "FieldLabel", "O'Neil", "DataType", "8", "DataTypeOld", "1");
        assertEquals("int", value(column));
        assertEquals("8", value("select `DataType` from `shareddatabase_fields` where `TableID`=" + id + " and `FieldName`='O''Neil'"));

        render(new StructureEditServlet(), "POST", "rpMode", "5", "TableID", id, "deletefield", "1", "Field", "O'Neil");
        assertNull(value(column));
        assertEquals("0", value("select count(*) from `shareddatabase_fields` where `TableID`=" + id));
    }

    @Test
    void anApostropheInAFieldLabelKeepsItsEditAndDeleteLinks() {
        login("43", "44", "55", "59");
        createModule("Owners");
        render(new StructureEditServlet(), "POST", "TableID", id, "addfieldstotable", "1", "FieldName", "Owner",
                "FieldLabel", "Owner's name <b>", "DataType", "1", "Required", "0", "Editable", "1", "Searchable", "1", "ShowinView", "1");
        String page = render(new StructureEditServlet(), "GET", "TableID", id);
        assertTrue(page.contains("deldatasourcefield(this,'Owner','Owner\\u0027s name &lt;b&gt;');"), page);
        assertTrue(page.contains("<td>Owner&#39;s name &lt;b&gt;</td>"), page);
    }

    @Test
    void flagsAndDeletesTakeThePagesOwnToken() {
        login("43", "44", "55", "59");
        createModule("Drivers");
        String column = "select `DATA_TYPE` from information_schema.`COLUMNS` where `TABLE_SCHEMA`=database()"
                + " and `TABLE_NAME`='" + table + "' and `COLUMN_NAME`='Licence'";
        String required = "select `Required` from `shareddatabase_fields` where `TableID`=" + id + " and `FieldName`='Licence'";
        render(new StructureEditServlet(), "POST", "TableID", id, "addfieldstotable", "1", "FieldName", "Licence",
                "FieldLabel", "Licence", "DataType", "1", "Required", "0", "Editable", "1", "Searchable", "1", "ShowinView", "1");
        String page = render(new StructureEditServlet(), "GET", "TableID", id);
        String token = ac.csrfTokenName + "=" + ac.csrfTokenValue;
        assertTrue(page.contains("?efp=1&fu=Required&rpMode=5&fn=Licence&TableID=" + id + "&" + token + "&val='"), page);
        assertTrue(page.contains("TableID:'" + id + "'," + "                " + ac.csrfTokenName + ":'" + ac.csrfTokenValue + "',"), page);

        // the same calls sent from another site carry no token and change nothing
        MockHttpServletRequest forged = request("GET", "rpMode", "5", "TableID", id, "efp", "1", "fu", "Required", "fn", "Licence", "val", "1");
        forged.removeParameter(ac.csrfTokenName);
        render(new StructureEditServlet(), forged);
        assertEquals("0", value(required));
        forged = request("POST", "rpMode", "5", "TableID", id, "Field", "Licence", "save", "1", "deletefield", "1");
        forged.removeParameter(ac.csrfTokenName);
        render(new StructureEditServlet(), forged);
        assertEquals("varchar", value(column));

        // the page's own calls carry it
        render(new StructureEditServlet(), "GET", "rpMode", "5", "TableID", id, "efp", "1", "fu", "Required", "fn", "Licence", "val", "1");
        assertEquals("1", value(required));
        String deleted = render(new StructureEditServlet(), "POST", "rpMode", "5", "TableID", id, "Field", "Licence", "save", "1", "deletefield", "1");
        assertTrue(deleted.contains("Status=\"1\""), deleted);
        assertNull(value(column));
    }

    @Test
    void anApostropheInARecordIsStoredAsTyped() {
        login("43", "44", "55", "59");
        createModule("Clients");
        render(new StructureEditServlet(), "POST", "TableID", id, "addfieldstotable", "1", "FieldName", "Company",
                "FieldLabel", "Company", "DataType", "1", "Required", "0", "Editable", "1", "Searchable", "1", "ShowinView", "1");
        render(new CustomModuleRecordsServlet(), "POST", "rpMode", "5", "TableID", id, "addrecord", "1", "add_input_2", "O'Neil & Sons");
        assertEquals("O'Neil & Sons", value("select `Company` from `" + table + "`"));
        String rid = value("select `ID` from `" + table + "`");
        String found = render(new CustomModuleRecordsServlet(), "POST", "rpMode", "1", "TableID", id, "getdata", "1", "input_2", "O'Neil & Sons", "cond_2", "1");
        assertTrue(found.contains("<tr class='" + rid + "'>"), found);
        render(new CustomModuleRecordsServlet(), "POST", "rpMode", "5", "TableID", id, "editrecord", "1", "edit_input_0", rid,
                "edit_input_2", "O'Neil \"Junior\" & Sons");
        assertEquals("O'Neil \"Junior\" & Sons", value("select `Company` from `" + table + "`"));
    }

    @Test
    void aRecordsTextIsListedAndEditedAsTyped() {
        login("43", "44", "55", "59");
        createModule("Suppliers");
        render(new StructureEditServlet(), "POST", "TableID", id, "addfieldstotable", "1", "FieldName", "Company",
                "FieldLabel", "Company", "DataType", "1", "Required", "0", "Editable", "1", "Searchable", "1", "ShowinView", "1");
        render(new StructureEditServlet(), "POST", "TableID", id, "addfieldstotable", "1", "FieldName", "Notes",
                "FieldLabel", "Notes", "DataType", "2", "Required", "0", "Editable", "1", "Searchable", "1", "ShowinView", "1");
        render(new CustomModuleRecordsServlet(), "POST", "rpMode", "5", "TableID", id, "addrecord", "1",
                "add_input_2", "O'Neil & Sons \"Ltd\"", "add_input_3", "Sizes < 10 & > 2");
        String rid = value("select `ID` from `" + table + "`");
        String company = "O&#39;Neil &amp; Sons &quot;Ltd&quot;";
        String list = render(new CustomModuleRecordsServlet(), "POST", "rpMode", "1", "TableID", id, "getdata", "1");
        assertTrue(list.contains("<td class=''>" + company + "</td><td class=''>Sizes &lt; 10 &amp; &gt; 2</td>"), list);
        String shown = render(new CustomModuleRecordsServlet(), "POST", "rpMode", "1", "TableID", id, "showrecord", "1", "rid", rid);
        assertTrue(shown.contains("<td>" + company + "</td>"), shown);
        String form = render(new CustomModuleRecordsServlet(), "GET", "TableID", id, "geteditform", "1", "ID", rid);
        assertTrue(form.contains(" value=\"" + company + "\" "), form);
        assertTrue(form.contains(">Sizes &lt; 10 &amp; &gt; 2</textarea>"), form);
    }

    @Test
    void aFieldsLabelGroupAndListValuesKeepTheirApostrophes() {
        login("43", "44", "55", "59");
        createModule("Shoes");
        render(new StructureEditServlet(), "POST", "TableID", id, "addfieldstotable", "1", "FieldName", "Size",
                "FieldLabel", "Owner's size", "DataType", "4", "ListValues", "Men's,Women's", "FieldHint", "e.g. Men's",
                "FieldGroup", "Fit & size", "Required", "0", "Editable", "1", "Searchable", "1", "ShowinView", "1");
        String main = render(new CustomModuleRecordsServlet(), "GET", "TableID", id);
        assertTrue(main.contains("<option value='Men&#39;s'>Men&#39;s</option><option value='Women&#39;s'>Women&#39;s</option>"), main);
        assertTrue(main.contains(">Owner&#39;s size (e.g. Men&#39;s):</label>"), main);
        assertTrue(main.contains("<b>Fit &amp; size</b>"), main);

        render(new CustomModuleRecordsServlet(), "POST", "rpMode", "5", "TableID", id, "addrecord", "1", "add_input_2", "Men's");
        String rid = value("select `ID` from `" + table + "`");
        String list = render(new CustomModuleRecordsServlet(), "POST", "rpMode", "1", "TableID", id, "getdata", "1");
        assertTrue(list.contains(">Owner&#39;s size (e.g. Men&#39;s)</th>"), list);
        String shown = render(new CustomModuleRecordsServlet(), "POST", "rpMode", "1", "TableID", id, "showrecord", "1", "rid", rid);
        assertTrue(shown.contains("<b>Fit &amp; size</b></h3></td></tr><tr><td>Owner&#39;s size:</td><td>Men&#39;s</td><td>e.g. Men&#39;s</td>"), shown);
        String form = render(new CustomModuleRecordsServlet(), "GET", "TableID", id, "geteditform", "1", "ID", rid);
        assertTrue(form.contains("<option value='Men&#39;s' selected>Men&#39;s</option>"), form);
    }
}
