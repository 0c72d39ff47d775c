/*
 * Drives the department, level and staff admin pages against the database and checks what they
 * store and show. Each test logs in holding a set of rights, posts or gets a servlet through
 * render with form parameters, then reads the page text and queries rows back with value. The
 * shared cleanup runs before and after every test, so each one starts from the seeded first rows
 * with their counters reset and can count on ID 1 existing. Most tests check that apostrophes,
 * ampersands and markup are stored exactly as typed and are escaped only when written into HTML or
 * XML.
 */
package app.admin;

import app.PageHarness;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests inherit db, ac, login, render, value and request from PageHarness.
 */
class DeptLevelStaffTest extends PageHarness {

    /** The session lists departments, levels and users by position (ID-1): other tests need them without gaps. */
    @BeforeEach
    @AfterEach
    void onlyTheSeededRows() {
        // Only rows above ID 1 are removed, so the seeded department, level and staff member that
        // later tests refer to as ID 1 survive.
        for (String t : new String[]{"depts", "level", "staff"}) {
            db.executeUpdate("delete from `" + t + "` where `ID`>1");
            // Setting the counter to 1 makes MySQL use the current maximum plus one, so the next
            // row inserted gets ID 2 again.
            db.executeUpdate("alter table `" + t + "` auto_increment=1");
        }
        // staff_cust is emptied completely, so tests that open pages for staff 1 insert its row
        // themselves first.
        db.executeUpdate("delete from `staff_cust`");
    }

    @Test
    void departmentsLevelsAndStaffAreCreatedAndListed() {
        login("27", "28", "29", "30", "172", "174", "153", "173", "175");
        String saved = render(new AdminDeptCreateServlet(), "POST", "rpMode", "4", "Name", "Stores", "Functions", "Keeps the goods");
        assertTrue(saved.contains("registered"), saved);
        // An empty Functions value is rejected with the message below.
        String missing = render(new AdminDeptCreateServlet(), "POST", "rpMode", "4", "Name", "Audit", "Functions", "");
        assertTrue(missing.contains("Either Name, OR Functions  not provided"), missing);
        // A count of 1 over both names proves the Stores row was written and the rejected Audit
        // row was not.
        assertEquals("1", value("select count(*) from `depts` where `Name`='Audit' or `Name`='Stores'"));
        assertTrue(render(new DeptViewServlet(), "POST", "rpMode", "1").contains("Stores"));

        render(new LevelCreateServlet(), "POST", "rpMode", "4", "Description", "Senior Clerk", "Grade", "B2", "GrossAnnualSalary", "1200");
        // round lets the stored salary compare as the plain "1200" that was posted, however many
        // decimals the column keeps.
        assertEquals("1200", value("select round(`GrossAnnualSalary`) from `level` where `Description`='Senior Clerk'"));
        assertTrue(render(new LevelViewServlet(), "POST", "rpMode", "1").contains("Senior Clerk"));
        String level = value("select `ID` from `level` where `Description`='Senior Clerk'");

        String staff = render(new StaffCreateServlet(), "POST", "rpMode", "4", "Title", "Ms", "FirstName", "Ada", "LastName", "O'Neil",
                "MobileNumber", "08030000001", "DeptID", "1", "Level", level, "LocationID", "1", "Sex", "F");
        assertTrue(staff.contains("registered"), staff);
        // The apostrophe is doubled inside the SQL literal so the query matches the name as it was
        // typed.
        String id = value("select `ID` from `staff` where `LastName`='O''Neil'");
        assertNotNull(id);
        // Registering a staff member also adds a staff_cust row keyed by the same ID.
        assertEquals(id, value("select `__ID` from `staff_cust` where `__ID`=" + id));
        // The list writes the apostrophe in the name as the entity &#39;.
        assertTrue(render(new StaffViewServlet(), "POST", "rpMode", "1").contains("Ms Ada O&#39;Neil"));
        assertTrue(render(new AdminStaffDetailsServlet(), "GET", "ID", id).contains("08030000001"));
    }

    @Test
    void staffNotesAreStoredAsWrittenAndAddUp() {
        login("172", "174", "175", "188");
        // The cleanup emptied staff_cust, so staff 1's row is put back before its details page is
        // used.
        db.executeUpdate("insert into `staff_cust` set `__ID`=1");
        // Notes start as NULL, so the check below sees only the two notes saved here.
        db.executeUpdate("update `staff` set `EmployeeNotes`=NULL where `ID`=1");
        render(new AdminStaffDetailsServlet(), "POST", "ID", "1", "save2", "1", "body", "Tess's first note");
        render(new AdminStaffDetailsServlet(), "POST", "ID", "1", "save2", "1", "body", "second");
        String notes = value("select `EmployeeNotes` from `staff` where `ID`=1");
        // The second note appears after the first, so a save adds to the stored notes instead of
        // replacing them.
        assertTrue(notes.contains("Tess's first note") && notes.indexOf("second") > notes.indexOf("first"), notes);
    }

    @Test
    void departmentApostrophesAreStoredAsTyped() {
        login("27");
        render(new AdminDeptCreateServlet(), "POST", "rpMode", "4", "Name", "Boys' clothes", "Functions", "Kids' wear");
        String id = value("select `ID` from `depts` where `Name`='Boys'' clothes'");
        assertEquals("Kids' wear", value("select `Functions` from `depts` where `ID`=" + id));
        render(new AdminDeptEditServlet(), "POST", "rpMode", "5", "DID", id, "Name", "Girls' clothes", "Functions", "Teens' wear");
        // concat_ws joins both columns with '|', so a single value check covers the name and the
        // functions after the edit.
        assertEquals("Girls' clothes|Teens' wear", value("select concat_ws('|',`Name`,`Functions`) from `depts` where `ID`=" + id));
    }

    @Test
    void notesGivenAtRegistrationAreStoredAsTyped() {
        login("172", "174");
        String staff = render(new StaffCreateServlet(), "POST", "rpMode", "4", "FirstName", "Ada", "LastName", "Bell", "body", "Ada's first day");
        assertTrue(staff.contains("registered"), staff);
        assertEquals("Ada's first day", value("select `EmployeeNotes` from `staff` where `LastName`='Bell'"));
    }

    @Test
    void levelDescriptionApostrophesAreStoredAsTyped() {
        login("29");
        render(new LevelCreateServlet(), "POST", "rpMode", "4", "Description", "Clerk", "Grade", "B1");
        String id = value("select `ID` from `level` where `Description`='Clerk'");
        render(new LevelEditServlet(), "POST", "rpMode", "5", "LID", id, "Description", "Senior's clerk", "Grade", "B'2");
        assertEquals("Senior's clerk|B'2", value("select concat_ws('|',`Description`,`Grade`) from `level` where `ID`=" + id));
    }

    @Test
    void payrollItemNamesShowAsTypedOnTheStaffAndLevelForms() {
        db.executeUpdate("delete from `payrollitems` where `ID`>1");
        // The payroll item's name and description hold an ampersand, an apostrophe and tags, so
        // the pages below must escape them.
        db.executeUpdate("insert into `payrollitems` set `ID`=2,`Type`=1,`Mode`=0,`Amount`=50,`Name`='Tom & Jerry <b>fund</b>',`Description`='Bob''s <i>share</i>'");
        db.executeUpdate("insert into `staff_cust` set `__ID`=1");
        login("29", "172", "174");
        // This is the escaped table row that each of the four forms is expected to render.
        String row = "<td>Tom &amp; Jerry &lt;b&gt;fund&lt;/b&gt;</td><td>Bob&#39;s &lt;i&gt;share&lt;/i&gt;</td>";
        for (String page : new String[]{render(new StaffCreateServlet(), "GET"), render(new AdminStaffEditServlet(), "GET", "ID", "1"),
                render(new LevelCreateServlet(), "GET"), render(new LevelEditServlet(), "GET", "ID", "1")}) {
            // Each page must contain the escaped row and must not contain the raw tag.
            assertTrue(page.contains(row) && !page.contains("<b>fund"), page);
        }
    }

    @Test
    void staffAtAnotherLocationIsNotEditedWithoutTheLocationRight() {
        login("174");
        // Staff 2 sits at location 2, while the session holds only a single right.
        db.executeUpdate("insert into `staff` set `ID`=2,`LocationID`=2,`DeptID`=1,`Level`=1,`FirstName`='Bo',`LastName`='Brown'");
        db.executeUpdate("insert into `staff_cust` set `__ID`=2");
        render(new AdminStaffEditServlet(), "POST", "rpMode", "5", "ID", "2", "FirstName", "Bo", "LastName", "Green");
        // The row still reads "Brown|2", so the edit was not applied.
        assertEquals("Brown|2", value("select concat_ws('|',`LastName`,`LocationID`) from `staff` where `ID`=2"));
    }

    @Test
    void staffPickerListsAnAmpersandInADepartment() throws Exception {
        login("172", "173");
        db.executeUpdate("insert into `depts` set `ID`=2,`Name`='R&D',`Functions`='Research'");
        db.executeUpdate("update `staff` set `DeptID`=2,`Status`=1 where `ID`=1");
        db.executeUpdate("insert into `staff_cust` set `__ID`=1");
        // rpMode 2 returns the picker's rows as XML.
        String xml = render(new StaffpopServlet(), "POST", "rpMode", "2");
        // Parsing only succeeds if the ampersand was escaped, and reading the attribute decodes it
        // back to R&D.
        Element row = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getElementsByTagName("Result").item(0);
        assertEquals("R&D", row.getAttribute("Depts"));
    }
}
