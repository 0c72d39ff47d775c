/*
 * Covers office locations and their shipping costs, which are created, listed, edited and exported
 * through their admin pages. Cleanup before and after each test keeps only office location 1,
 * resets its counter and empties shipping_locations_cost, so the first office made here takes ID
 * 2. Beyond storage, the tests check the escaping for each kind of output: entities in HTML cells
 * and form values, and &amp; and &quot; in the XML export.
 */
package app.admin3;

import app.PageHarness;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LocationsTest extends PageHarness {

    /** The session lists office locations by position (ID-1): other tests need them without gaps. */
    @BeforeEach
    @AfterEach
    void onlyTheHeadOffice() {
        // Location 1 is kept because the session's own office and the shipping cost below for
        // location 1 depend on it.
        db.executeUpdate("delete from `off_locations` where `ID`>1");
        db.executeUpdate("alter table `off_locations` auto_increment=1");
        db.executeUpdate("delete from `shipping_locations_cost`");
    }

    @Test
    void officeAndShippingLocations() {
        login("25", "26", "253", "254");
        String office = render(new AdminOffLocCreate(), "POST", "rpMode", "4", "Name", "Harbour Branch", "Address", "3 Quay Rd",
                "PhoneNumber", "0301", "OfficeEmail", "harbour@acme.test");
        assertTrue(office.contains("registered"), office);
        String noAddress = render(new AdminOffLocCreate(), "POST", "rpMode", "4", "Name", "Hill Branch", "Address", "");
        // A missing address is refused.
        assertTrue(noAddress.contains("Address not provided"), noAddress);
        // One row above ID 1 means only Harbour Branch was stored.
        assertEquals("1", value("select count(*) from `off_locations` where `ID`>1"));
        // The session's location list is refreshed after the create, and position 1 holds ID 2
        // because entries sit at ID-1.
        assertEquals("Harbour Branch", ac.officeLocations.get(1).getName());
        assertTrue(render(new AdminOffLocView(), "POST", "rpMode", "1").contains("Harbour Branch"));

        // One cost is posted for the new location 2 and one for location 1, so the list below can
        // show which location it filters by.
        render(new ShippingLocationCreate(), "POST", "rpMode", "4", "LocationID", "2", "Name", "Airport", "Cost", "15");
        render(new ShippingLocationCreate(), "POST", "rpMode", "4", "LocationID", "1", "Name", "Downtown", "Cost", "5");
        assertEquals("15", value("select round(`Cost`) from `shipping_locations_cost` where `Name`='Airport' and `LocationID`=2"));
        String list = render(new ShippingLocationView(), "POST", "rpMode", "1");
        // the list shows the user's own office location's costs
        assertTrue(list.contains("Downtown") && !list.contains("Airport"), list);
    }

    @Test
    void officeLocationListShowsMarkupInNameAndAddressAsText() {
        login("25", "26");
        render(new AdminOffLocCreate(), "POST", "rpMode", "4", "Name", "Tom & Jerry <b>", "Address", "3 Quay Rd <b>East</b>");
        String id = value("select max(`ID`) from `off_locations`");
        String list = render(new AdminOffLocView(), "POST", "rpMode", "1");
        // The name and address are written into the cells as text, with the ampersand and tags
        // escaped.
        assertTrue(list.contains("<td>Tom &amp; Jerry &lt;b&gt;</td><td>3 Quay Rd &lt;b&gt;East&lt;/b&gt;</td>"), list);
        render(new AdminOffLocEdit(), "POST", "rpMode", "5", "ID", id, "Name", "Tom & Jerry <b>", "Address", "O'Neil Park <i>West</i>", "Status", "1");
        list = render(new AdminOffLocView(), "POST", "rpMode", "1");
        // After the edit, the apostrophe in the new address appears as &#39; and its tags are
        // escaped.
        assertTrue(list.contains("<td>O&#39;Neil Park &lt;i&gt;West&lt;/i&gt;</td>"), list);
    }

    @Test
    void officeLocationExportKeepsAnAmpersandInTheName() {
        login("25", "26");
        render(new AdminOffLocCreate(), "POST", "rpMode", "4", "Name", "Tom & Jerry", "Address", "3 Quay Rd", "PhoneNumber", "0301 \"day\"");
        String xml = render(new AdminOffLocView(), "POST", "rpMode", "2");
        // The XML export escapes the ampersand in the name and the double quotes in the phone
        // number.
        assertTrue(xml.contains("Name=\"Tom &amp; Jerry\"") && xml.contains("PhoneNumber=\"0301 &quot;day&quot;\""), xml);
    }

    @Test
    void officeLocationEditFormKeepsQuotesInTheName() {
        login("25", "26");
        render(new AdminOffLocCreate(), "POST", "rpMode", "4", "Name", "The \"Quay\" Branch", "Address", "3 Quay Rd");
        String form = render(new AdminOffLocEdit(), "GET", "ID", value("select max(`ID`) from `off_locations`"));
        // The edit form's value attribute carries the name's double quotes as &quot; so the
        // attribute is not cut short.
        assertTrue(form.contains("value=\"The &quot;Quay&quot; Branch\""), form);
    }

    @Test
    void shippingLocationNameWithApostrophe() {
        login("253", "254");
        render(new ShippingLocationCreate(), "POST", "rpMode", "4", "LocationID", "1", "Name", "St John's Wharf", "Cost", "7");
        // A cost of 7 is unique in the emptied table, so it finds the new row's SN.
        String sn = value("select `SN` from `shipping_locations_cost` where `Cost`=7");
        assertEquals("St John's Wharf", value("select `Name` from `shipping_locations_cost` where `SN`=" + sn));
        render(new ShippingLocationEdit(), "POST", "rpMode", "5", "SN", sn, "LocationID", "1", "Name", "St John's Quay", "Cost", "8", "Status", "1");
        assertEquals("St John's Quay", value("select `Name` from `shipping_locations_cost` where `SN`=" + sn));
        // Searching by a name fragment that contains an apostrophe still finds the edited row.
        String list = render(new ShippingLocationView(), "POST", "rpMode", "1", "Name", "John's");
        assertTrue(list.contains("St John&#39;s Quay"), list);
    }
}
