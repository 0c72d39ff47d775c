/*
 * Registers, lists, edits and shows service bookings through the servicebooking servlets, against
 * a database reseeded before each test with service 7 and customer 3. book() posts a registration
 * in rpMode 4 with the same customer, service, staff and notes each time, varying only the time
 * and the address. Each test logs in with a set of privilege codes. Without 162, an edit of a
 * booking whose StaffID is 2 answers Not Found and leaves the row unchanged.
 */
package servicebooking;

import static org.junit.jupiter.api.Assertions.*;

import app.PageHarness;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ServiceBookingJobsTest extends PageHarness {
    /**
     * Empties servicebooking so the counts below start from zero; replace into writes service 7
     * and customer 3 whether or not they already exist.
     */
    @BeforeEach
    void seed() {
        db.executeUpdate("delete from `servicebooking`");
        db.executeUpdate("replace into `services` set `ID`=7,`Name`='Manicure',`Price`=1500");
        db.executeUpdate("replace into `customers` set `ID`=3,`Title`='Ms',`FirstName`='Ada',`LastName`='Obi',`CompanyName`='',`MobileNumber`='08031110000'");
    }

    private String book(String when, String address) {
        // The notes carry an apostrophe, and the test checks below that it is stored intact.
        return render(new ServiceBookingRegister(), "POST", "rpMode", "4", "DateAppointment", when, "DurationMinutes", "45", "CustomerID", "3",
                "ServiceID", "7", "StaffID", "1", "Address", address, "Status", "Booked", "ANotes", "Ring twice, it's loud");
    }

    @Test
    void bookingsAreRegisteredListedAndEdited() {
        login("160", "161", "162");
        book("2026-12-20 09:30", "12 Main St");
        book("2026-12-21 14:00", "3 Bank Rd");
        // DateAppointment_ holds the time part of the appointment: 2026-12-20 09:30 is stored as
        // 09:30:00.
        assertEquals("09:30:00", value("select `DateAppointment_` from `servicebooking` where `Address`='12 Main St'"));
        assertEquals("Ring twice, it's loud", value("select `ANotes` from `servicebooking` where `Address`='12 Main St'"));
        // An empty address is refused with this message, and no row is added, as the count of 2
        // below shows.
        assertTrue(book("2026-12-22 10:00", "").contains("Address not provided"));
        assertEquals("2", value("select count(*) from `servicebooking`"));

        String page = render(new ServiceBookingView(), "GET", "rpMode", "1", "startDate", "2026-12-01", "stopDate", "2026-12-31");
        assertTrue(page.contains("12 Main St") && page.contains("3 Bank Rd") && page.contains("Manicure"), page);
        String id = value("select `ID` from `servicebooking` where `Address`='3 Bank Rd'");
        // Moves the second booking to 15:00 with 60 minutes and status Done; both changes are read
        // back below.
        render(new ServiceBookingEdit(), "POST", "rpMode", "4", "ID", id, "DateAppointment", "2026-12-21 15:00", "DurationMinutes", "60",
                "CustomerID", "3", "ServiceID", "7", "StaffID", "1", "Address", "3 Bank Rd", "Status", "Done");
        assertEquals("Done", value("select `Status` from `servicebooking` where `ID`=" + id));
        assertEquals("15:00:00", value("select `DateAppointment_` from `servicebooking` where `ID`=" + id));
        assertTrue(render(new ServiceBookingDetails(), "GET", "ID", id).contains("3 Bank Rd"));
        // rpMode 3 returns JSON with full timestamps, seconds included.
        String json = render(new ServiceBookingViewChart(), "GET", "rpMode", "3", "start", "2026-12-01", "end", "2026-12-31");
        assertTrue(json.contains("2026-12-20 09:30:00"), json);
    }

    @Test
    void storedTextIsShownAsTypedOnTheListingAndDetails() {
        login("160", "161", "162");
        db.executeUpdate("update `customers` set `CompanyName`='Tom & Jerry' where `ID`=3");
        book("2026-12-20 09:30", "Rose & Crown Yard");
        String page = render(new ServiceBookingView(), "GET", "rpMode", "1", "startDate", "2026-12-01", "stopDate", "2026-12-31");
        // The listing writes & as the numeric reference &#38;, whereas the details page below uses
        // the named entity &amp;.
        assertTrue(page.contains("Rose &#38; Crown Yard") && page.contains("Tom &#38; Jerry"), page);
        String details = render(new ServiceBookingDetails(), "GET", "ID", value("select `ID` from `servicebooking`"));
        assertTrue(details.contains("Rose &amp; Crown Yard") && details.contains("Tom &amp; Jerry"), details);
    }

    @Test
    void aBookingOfAnotherStaffIsNotSavedByAUserLimitedToOwnBookings() {
        login("160", "161", "162");
        book("2026-12-20 09:30", "12 Main St");
        String id = value("select `ID` from `servicebooking`");
        // Hands the booking to staff 2 directly in the database, behind the servlets' back.
        db.executeUpdate("update `servicebooking` set `StaffID`=2 where `ID`=" + id);
        // Logs in again without 162, the code the first login had in addition.
        login("160", "161");
        String page = render(new ServiceBookingEdit(), "POST", "rpMode", "4", "ID", id, "DateAppointment", "2026-12-21 15:00", "DurationMinutes", "60",
                "CustomerID", "3", "ServiceID", "7", "StaffID", "1", "Address", "12 Main St", "Status", "Done");
        assertTrue(page.contains("Not Found"), page);
        assertEquals("Booked", value("select `Status` from `servicebooking` where `ID`=" + id));
        // The StaffID of 1 in the posted form is not applied either; the row keeps 2.
        assertEquals("2", value("select `StaffID` from `servicebooking` where `ID`=" + id));
    }
}
