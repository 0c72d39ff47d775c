/*
 * Drives the hotel pages through rendered requests and checks both the stored rows and the
 * produced HTML or JSON. Room types and rooms are registered, listed and edited, and a location
 * filter narrows the type list. Guests are booked, checked in and out, and reported, and change
 * lists honour a LastUpdate instant. The calendar's drag update demands the session token. The
 * seed step runs before each test, so every test starts from empty hotel tables with service 9 and
 * customer 3 present, which the tests reference. Names with apostrophes and ampersands check that
 * values are stored as typed and escaped on output.
 */
package app.hotel;

import static org.junit.jupiter.api.Assertions.*;

import app.PageHarness;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class HotelJobsTest extends PageHarness {
    @BeforeEach
    void seed() {
        // Empties the hotel tables so counts, and fixed TypeSN values such as 1 and 2, start fresh
        // in each test.
        for (String t : new String[] {"ht_room_type", "ht_rooms", "ht_boooking", "ht_room_usagelog"}) {
            db.executeUpdate("delete from `" + t + "`");
        }
        db.executeUpdate("replace into `services` set `ID`=9,`Name`='Standard night',`Price`=20000");
        db.executeUpdate("replace into `customers` set `ID`=3,`Title`='Ms',`FirstName`='Ada',`LastName`='Obi',`CompanyName`=''");
    }

    @Test
    void roomTypesAndRoomsAreRegisteredListedAndEdited() {
        login("257", "258");
        render(new HotelRoomTypeRegisterServlet(), "POST", "rpMode", "4", "Name", "Standard", "Description", "Queen bed", "ServiceID", "9");
        // An empty name is answered with an error message.
        assertTrue(render(new HotelRoomTypeRegisterServlet(), "POST", "rpMode", "4", "Name", "", "ServiceID", "9").contains("Name not provided"));
        String type = value("select `TypeSN` from `ht_room_type` where `Name`='Standard'");
        // One comma-separated RoomCodes value registers a room per code, three here.
        render(new HotelRoomRegisterServlet(), "POST", "rpMode", "4", "TypeNo", type, "RoomCodes", "101,102,103");
        assertEquals("3", value("select count(*) from `ht_rooms` where `TypeNo`=" + type));
        assertTrue(render(new HotelRoomRegisterServlet(), "POST", "rpMode", "4", "TypeNo", type, "RoomCodes", "").contains("Room-Code not provided"));
        // The space after the comma is dropped, since the check below matches the codes exactly.
        render(new HotelRoomRegisterServlet(), "POST", "rpMode", "4", "TypeNo", type, "RoomCodes", "201, 202");
        assertEquals("2", value("select count(*) from `ht_rooms` where `RoomCode` in ('201','202')"));
        // The edit form carries the current code in OldRoomCode, which the rpMode 5 post below
        // uses to rename 202 to 203, leaving 201 and 203.
        assertTrue(render(new HotelRoomEditServlet(), "GET", "RoomCode", "202").contains("name=\"OldRoomCode\" value=\"202\""));
        render(new HotelRoomEditServlet(), "POST", "rpMode", "5", "OldRoomCode", "202", "RoomCode", "203", "TypeNo", type, "Status", "1");
        assertEquals("201,203", value("select group_concat(`RoomCode` order by `RoomCode`) from `ht_rooms` where `RoomCode` like '20%'"));
        // Recording a condition through the edit page sets the room's Status to 0 and stores the
        // text.
        render(new HotelRoomEditServlet(), "POST", "rpMode", "4", "RoomCode", "102", "TypeNo", type, "Condition", "Leaking tap");
        assertEquals("0", value("select `Status` from `ht_rooms` where `RoomCode`='102'"));
        assertEquals("Leaking tap", value("select `Condition` from `ht_rooms` where `RoomCode`='102'"));
        String page = render(new HotelRoomViewServlet(), "GET", "rpMode", "1");
        assertTrue(page.contains("101") && page.contains("103") && page.contains("Standard"), page);
        assertTrue(render(new RoomTypeViewServlet(), "GET", "rpMode", "1").contains("Queen bed"));
        page = render(new HotelRoomTypeEditServlet(), "GET", "TypeSN", type);
        assertTrue(page.contains("Standard night") && page.contains("Queen bed"), page);
        render(new HotelRoomTypeEditServlet(), "POST", "rpMode", "4", "TypeSN", type, "Name", "Deluxe", "Description", "King bed", "ServiceID", "9");
        // A blank name is rejected, and the earlier rename to Deluxe stays in place.
        assertTrue(render(new HotelRoomTypeEditServlet(), "POST", "rpMode", "4", "TypeSN", type, "Name", "", "ServiceID", "9").contains("Record Name not provided"));
        assertEquals("Deluxe", value("select `Name` from `ht_room_type` where `TypeSN`=" + type));
        // Apostrophes in the name, description and image file are stored as typed. The edit page
        // then writes the image path with the apostrophe as &#39;.
        render(new HotelRoomTypeEditServlet(), "POST", "rpMode", "4", "TypeSN", type, "Name", "O'Brien Suite", "Description", "King's bed", "ServiceID", "9", "ThumbImage", "o'brien.jpg");
        assertEquals("O'Brien Suite|King's bed|o'brien.jpg", value("select concat_ws('|',`Name`,`Description`,`ThumbImage`) from `ht_room_type` where `TypeSN`=" + type));
        page = render(new HotelRoomTypeEditServlet(), "GET", "TypeSN", type);
        assertTrue(page.contains("res/img/items/o&#39;brien.jpg'"), page);
        render(new HotelRoomTypeRegisterServlet(), "POST", "rpMode", "4", "Name", "Smith's Twin", "Description", "Two beds", "ServiceID", "9");
        // In Java the pattern holds \\' so the SQL receives \' (MySQL's escaped apostrophe),
        // matching Smith's Twin.
        assertEquals("1", value("select count(*) from `ht_room_type` where `Name`='Smith\\'s Twin'"));
    }

    @Test
    void aPickedLocationListsOnlyItsRoomTypes() {
        login("258");
        db.executeUpdate("insert into `ht_room_type` set `TypeSN`=1,`Name`='Lagos Suite',`ServiceID`=9,`LocationID`=1");
        db.executeUpdate("insert into `ht_room_type` set `TypeSN`=2,`Name`='Abuja Suite',`ServiceID`=9,`LocationID`=2");
        // With MultiOfficeLocation on, a LocationID of 2 limits the list to the type at location
        // 2.
        loadCompanySettings("`MultiOfficeLocation`=1", "`MultiOfficeLocation`=0");
        String page = render(new RoomTypeViewServlet(), "GET", "rpMode", "1", "LocationID", "2");
        assertTrue(page.contains("Abuja Suite") && !page.contains("Lagos Suite"), page);
    }

    @Test
    void guestsAreBookedCheckedInAndOut() {
        login("35", "259", "260", "261", "270", "271");
        db.executeUpdate("insert into `ht_room_type` set `TypeSN`=1,`Name`='Standard',`ServiceID`=9");
        db.executeUpdate("insert into `ht_rooms` set `TypeNo`=1,`RoomCode`='101'");
        db.executeUpdate("insert into `ht_rooms` set `TypeNo`=1,`RoomCode`='102'");
        render(new HotelBookingRegisterServlet(), "POST", "rpMode", "4", "CustomerID", "3", "BookingStatus", "1", "RoomCode", "101",
                "ArrivalDate", "2026-12-20", "ArrivalTime", "14:00", "DepartureDate", "2026-12-22", "DepartureTime", "11:00", "Notes", "Late arrival");
        assertEquals("2026-12-20", value("select `ArrivalDate` from `ht_boooking` where `RoomCode`='101'"));
        String list = render(new HotelBookingViewServlet(), "GET", "rpMode", "1", "startDate", "2026-12-01", "stopDate", "2026-12-31");
        assertTrue(list.contains("Late arrival"), list);
        // The calendar feed for rpMode 3 joins ArrivalDate and ArrivalTime into one start value,
        // 2026-12-20 14:00:00.
        String json = render(new HotelBookingCalendarServlet(), "GET", "rpMode", "3", "start", "2026-12-01", "end", "2026-12-31");
        assertTrue(json.contains("2026-12-20 14:00:00"), json);
        render(new HotelBookingRegisterServlet(), "POST", "rpMode", "4", "CustomerID", "3", "BookingStatus", "1", "RoomCode", "102",
                "ArrivalDate", "2026-12-21", "ArrivalTime", "14:00", "DepartureDate", "2026-12-23", "DepartureTime", "11:00", "Notes", "O'Brien & Sons");
        assertEquals("O'Brien & Sons", value("select `Notes` from `ht_boooking` where `RoomCode`='102'"));
        list = render(new HotelBookingViewServlet(), "GET", "rpMode", "1", "startDate", "2026-12-01", "stopDate", "2026-12-31");
        // The list escapes the ampersand as &#38; while the calendar JSON below uses &amp;. Both
        // turn the apostrophe into &#39;.
        assertTrue(list.contains("<td>O&#39;Brien &#38; Sons</td>"), list);
        json = render(new HotelBookingCalendarServlet(), "GET", "rpMode", "3", "start", "2026-12-01", "end", "2026-12-31");
        assertTrue(json.contains("<br/>O&#39;Brien &amp; Sons<br/>"), json);

        // action 0 checks the guest in: room 101 goes to UsageStatus 2 with customer 3 as its
        // current guest.
        render(new RoomCheckInOut(), "POST", "rpMode", "4", "action", "0", "RoomCode", "101", "CustomerID", "3", "Nights", "2");
        assertEquals("2", value("select `UsageStatus` from `ht_rooms` where `RoomCode`='101'"));
        assertEquals("3", value("select `CurrentCustomerID` from `ht_rooms` where `RoomCode`='101'"));
        // A second check-in to the occupied room is refused with a not-available message.
        String page = render(new RoomCheckInOut(), "POST", "rpMode", "4", "action", "0", "RoomCode", "101", "CustomerID", "3");
        assertTrue(page.contains("is currently not available"), page);
        // action 1 checks out and sets UsageStatus 3. The usage log then holds a 0 row and a 1
        // row, in that order.
        render(new RoomCheckInOut(), "POST", "rpMode", "4", "action", "1", "RoomCode", "101", "CustomerID", "3");
        assertEquals("3", value("select `UsageStatus` from `ht_rooms` where `RoomCode`='101'"));
        assertEquals("0,1", value("select group_concat(`Action` order by `ID`) from `ht_room_usagelog`"));
        page = render(new RoomUsageReport(), "GET", "rpMode", "1", "startDate", "2026-01-01", "stopDate", "2030-12-31");
        assertTrue(page.contains("101") && page.contains("Ada"), page);

        db.executeUpdate("insert into `ht_room_type` set `TypeSN`=2,`Name`='Annex',`ServiceID`=9,`LocationID`=1");
        // The room code O'Neil is written with a doubled quote, SQL's escape, and is seeded as
        // occupied by customer 3.
        db.executeUpdate("insert into `ht_rooms` set `TypeNo`=2,`RoomCode`='O''Neil',`UsageStatus`=2,`CurrentCustomerID`=3");
        // action 2 with no room code moves that occupied room to UsageStatus 3 and gives it an
        // Action 1 log row, the same result as a single check-out.
        render(new RoomCheckInOut(), "POST", "rpMode", "4", "action", "2");
        assertEquals("3", value("select `UsageStatus` from `ht_rooms` where `RoomCode`='O''Neil'"));
        assertEquals("1", value("select count(*) from `ht_room_usagelog` where `RoomCode`='O''Neil' and `Action`=1"));
    }

    @Test
    void changesSinceALastUpdateIncludeALaterDaysEarlierHour() {
        login("35", "259", "260", "261", "270", "271");
        db.executeUpdate("insert into `ht_room_type` set `TypeSN`=1,`Name`='Standard',`ServiceID`=9");
        db.executeUpdate("insert into `ht_rooms` set `TypeNo`=1,`RoomCode`='101'");
        db.executeUpdate("insert into `ht_rooms` set `TypeNo`=1,`RoomCode`='102'");
        // Room 101 was used on a later day but at an earlier hour than the 15:00 cut-off; room 102
        // on an earlier day but at a later hour. Only 101 counts as changed, so the filter must
        // compare date and time together, not each on its own.
        db.executeUpdate("insert into `ht_room_usagelog` set `Action`=0,`Date_`='2026-03-02',`Time_`='09:00:00',`RoomCode`='101',`CustomerID`=3");
        db.executeUpdate("insert into `ht_room_usagelog` set `Action`=0,`Date_`='2026-02-28',`Time_`='20:00:00',`RoomCode`='102',`CustomerID`=3");
        // The bookings repeat the same pair of instants in DateTime and DateTime_, so the booking
        // list must also keep only the next-morning one.
        db.executeUpdate("insert into `ht_boooking` set `CustomerID`=3,`RoomCode`='101',`ArrivalDate`='2026-03-10',`Notes`='Booked next morning',`DateTime`='2026-03-02',`DateTime_`='09:00:00'");
        db.executeUpdate("insert into `ht_boooking` set `CustomerID`=3,`RoomCode`='102',`ArrivalDate`='2026-03-10',`Notes`='Booked the day before',`DateTime`='2026-02-28',`DateTime_`='20:00:00'");
        // 2026-03-01 15:00 UTC
        String since = "" + java.time.LocalDateTime.of(2026, 3, 1, 15, 0).toEpochSecond(java.time.ZoneOffset.UTC);
        String page = render(new RoomUsageReport(), "GET", "rpMode", "1", "startDate", "2026-01-01", "stopDate", "2030-12-31", "LastUpdate", since);
        assertTrue(page.contains("101") && !page.contains("102"), page);
        page = render(new HotelBookingViewServlet(), "GET", "rpMode", "1", "startDate", "2026-03-01", "stopDate", "2026-03-31", "LastUpdate", since);
        assertTrue(page.contains("Booked next morning") && !page.contains("Booked the day before"), page);
    }

    @Test
    void calendarMovesABookingOnlyWithTheSessionToken() {
        login("270", "271");
        // Booking 7 runs from 2026-12-20 to 2026-12-22; the checks below expect these dates
        // unchanged after the forged move.
        db.executeUpdate("insert into `ht_boooking` set `ID`=7,`CustomerID`=3,`BookingStatus`=1,`RoomCode`='101',`Notes`='O''Neil & Sons',"
                + "`ArrivalDate`='2026-12-20',`ArrivalTime`='14:00:00',`DepartureDate`='2026-12-22',`DepartureTime`='11:00:00'");
        // the calendar's own drag and resize send the session token with the update
        String page = render(new HotelBookingCalendarServlet(), "GET");
        // The rendered script builds the rpMode 5 update URL with the token name and value in it,
        // then appends the event id.
        assertTrue(page.contains("Hotel_Booking_Calendar.jsp?rpMode=5&_noUI=1&" + ac.csrfTokenName + "=" + ac.csrfTokenValue + "&ID='+event.id"), page);
        // the same update led from another site carries no token and moves nothing
        var forged = request("GET", "rpMode", "5", "_noUI", "1", "ID", "7", "dstart", "2026-12-24T14:00:00", "dstop", "2026-12-26T11:00:00");
        // Only the token is removed. The same parameters rendered normally later do move the
        // booking, so the token alone decides the outcome.
        forged.removeParameter(ac.csrfTokenName);
        // The refusal surfaces from render as an IllegalStateException whose cause is a
        // KeyException.
        var refused = assertThrows(IllegalStateException.class, () -> render(new HotelBookingCalendarServlet(), forged));
        assertInstanceOf(app.error.KeyException.class, refused.getCause());
        assertEquals("2026-12-20 2026-12-22", value("select concat(`ArrivalDate`,' ',`DepartureDate`) from `ht_boooking` where `ID`=7"));
        render(new HotelBookingCalendarServlet(), "GET", "rpMode", "5", "_noUI", "1", "ID", "7", "dstart", "2026-12-24T14:00:00", "dstop", "2026-12-26T11:00:00");
        // dstart and dstop are split at the T into the booking's date and time columns.
        assertEquals("2026-12-24 14:00:00 2026-12-26 11:00:00", value("select concat_ws(' ',`ArrivalDate`,`ArrivalTime`,`DepartureDate`,`DepartureTime`) from `ht_boooking` where `ID`=7"));
    }
}
