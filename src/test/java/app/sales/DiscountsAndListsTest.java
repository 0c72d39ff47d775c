/*
 * Drives the special-discount, voucher, item-discount, participant-registration, customer-list and
 * item-popup servlets through the shared SalesData helpers, and checks both the pages they render
 * and the rows they leave behind. Every test starts from seed() and a login, then sends form
 * fields as name/value pairs through render(). It reads single values back with value() queries.
 * Several stored columns are joined with concat_ws so that one string comparison covers them all.
 * A refused save is checked by the message on the page and by the table staying empty.
 */
package app.sales;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DiscountsAndListsTest extends SalesData {

    @Test
    void specialDiscountAndVoucherAreStoredAndAnEmptyDiscountRefused() {
        seed();
        login("193");
        // Discount is blank while the other fields are filled, so the refusal can only come from
        // the discount check.
        String page = render(new SpecialDiscountEdit(), "POST", "rpMode", "5", "Discount", "", "Desc", "weekend", "MinimumAmount", "500");
        assertTrue(page.contains("Discount value cannot be empty"), page);
        assertNull(value("select `ID` from `special_discounts`"));
        render(new SpecialDiscountEdit(), "POST", "rpMode", "5", "Discount", "10%", "Desc", "weekend", "MinimumAmount", "500", "startDate", "2026-12-01");
        // The new row is active (Status 1) and keeps the discount text with its percent sign, plus
        // the description, minimum amount and start date as they were posted.
        assertEquals("10%|weekend|500|2026-12-01", value("select concat_ws('|',`Discount`,`Desc`,`MinimumAmount`,`StartDate`) from `special_discounts` where `Status`=1"));
        String id = value("select `ID` from `special_discounts`");
        // A GET with the saved row's ID reopens it and shows the stored description.
        assertTrue(render(new SpecialDiscountEdit(), "GET", "ID", id).contains("weekend"));

        page = render(new SpecialDiscountVoucherEdit(), "POST", "rpMode", "5", "Code", "SAVE5", "Discount", "");
        assertTrue(page.contains("Discount value cannot be empty"), page);
        render(new SpecialDiscountVoucherEdit(), "POST", "rpMode", "5", "Code", "SAVE5", "Discount", "5", "MinimumAmount", "100", "ValidTill", "2026-12-31");
        String sn = value("select `SN` from `dvoucher` where `Code`='SAVE5' and `Discount`='5' and `MinimumAmount`=100");
        assertNotNull(sn);
        // Posting with the SN of an existing voucher updates that row instead of adding one: the
        // discount goes from 5 to 7, the status drops to 0 and the valid-till date moves.
        page = render(new SpecialDiscountVoucherEdit(), "POST", "rpMode", "5", "SN", sn, "Status", "0", "Code", "SAVE5", "Discount", "7", "ValidTill", "2027-01-31");
        assertEquals("7|0|2027-01-31", value("select concat_ws('|',`Discount`,`Status`,`ValidTill`) from `dvoucher` where `SN`=" + sn), page);
    }

    @Test
    void aUserOfOneLocationSavesOnlyHisLocationsDiscountsAndVouchers() {
        seed();
        login("193");
        // One more than the login's own location stands for a shop this user does not belong to.
        int other = ac.getLocationId() + 1;
        db.executeUpdate("insert into `special_discounts` set `ID`=1,`LocationID`=" + other + ",`Status`=1,`Discount`='5',`Desc`='other shop'");
        // This row has LocationID 0, and unlike row 1 it is expected to accept this user's edit.
        db.executeUpdate("insert into `special_discounts` set `ID`=2,`LocationID`=0,`Status`=1,`Discount`='5',`Desc`='all shops'");
        db.executeUpdate("insert into `dvoucher` set `SN`=1,`LocationID`=" + other + ",`Status`=1,`Discount`='5',`Code`='OTHER5'");
        // Both posts carry the same new values, so the different outcomes below come only from
        // each row's LocationID: row 1 stays 5|other shop and row 2 becomes 10|Mother's day.
        render(new SpecialDiscountEdit(), "POST", "rpMode", "5", "ID", "1", "Status", "1", "Discount", "50", "Desc", "Mother's day");
        render(new SpecialDiscountEdit(), "POST", "rpMode", "5", "ID", "2", "Status", "1", "Discount", "10", "Desc", "Mother's day");
        assertEquals("5|other shop", value("select concat_ws('|',`Discount`,`Desc`) from `special_discounts` where `ID`=1"));
        assertEquals("10|Mother's day", value("select concat_ws('|',`Discount`,`Desc`) from `special_discounts` where `ID`=2"));
        // The voucher at the other location is refused the same way: its discount stays 5 and its
        // LocationID is not moved to the user's own location.
        render(new SpecialDiscountVoucherEdit(), "POST", "rpMode", "5", "SN", "1", "Status", "1", "Code", "OTHER5", "Discount", "50", "ValidTill", "2027-01-31");
        assertEquals("5|" + other, value("select concat_ws('|',`Discount`,`LocationID`) from `dvoucher` where `SN`=1"));
    }

    @Test
    void discountListsShowTheDescriptionAsTyped() {
        seed();
        login("193");
        // The same description, holding both < and &, is saved through all three edit servlets so
        // that each list page has a row to show.
        render(new SpecialDiscountEdit(), "POST", "rpMode", "5", "Discount", "10%", "Desc", "Kids < 12 & seniors");
        render(new SpecialDiscountVoucherEdit(), "POST", "rpMode", "5", "Code", "KIDS", "Discount", "5", "Desc", "Kids < 12 & seniors", "ValidTill", "2026-12-31");
        render(new SpecialItemDiscountEdit(), "POST", "rpMode", "5", "Discount", "15", "ItemType", "1", "ItemIDS", "p3", "Desc", "Kids < 12 & seniors");
        for (app.web2.BaseServlet list : new app.web2.BaseServlet[] {new SpecialDiscountMan(), new SpecialDiscountVoucherMan(), new SpecialItemDiscountManServlet()}) {
            String page = render(list, "GET");
            // Each list has to HTML-escape the text inside its own cell, with < written as &lt;
            // and & as &amp;.
            assertTrue(page.contains("<td>Kids &lt; 12 &amp; seniors</td>"), page);
        }
    }

    @Test
    void customerListsShowRecentAndUnpaidInvoicesAndLocationsTotals() {
        seed();
        // The third argument is the amount paid (it appears as Sum (Paid) in the invoice views),
        // so invoice 1 is fully owed and invoice 2 is settled at 500.
        invoice(1, "2026-11-02", 0);
        invoice(2, "2026-11-03", 500);
        login("13");
        String recent = render(new InvoiceViewRecentByCustomer(), "GET", "CustomerID", "7");
        assertTrue(recent.contains("<td>1</td>") && recent.contains("<td>2</td>") && recent.contains("Delivery"), recent);
        String unpaid = render(new InvoiceViewUnpaidByCustomer(), "GET", "CustomerID", "7");
        // Only invoice 1, with nothing paid on it, counts as unpaid.
        assertTrue(unpaid.contains("<td>1</td>") && !unpaid.contains("<td>2</td>"), unpaid);
        // A customer with no invoices gets no table at all, not an empty one.
        assertFalse(render(new InvoiceViewUnpaidByCustomer(), "GET", "CustomerID", "99").contains("<table"));
        String byLocation = render(new InvoiceViewLocations(), "GET", "rpMode", "1", "startDate", "2026-11-01", "stopDate", "2026-11-30");
        // The month's location total is the two 500 invoices together, 1,000.00.
        assertTrue(byLocation.contains("1,000.00"), byLocation);
    }

    @Test
    void itemDiscountIsStoredAndAnEmptyDiscountRefused() {
        seed();
        login("193");
        // A Discount of a single space is treated as empty, so the value is trimmed before the
        // check.
        assertTrue(render(new SpecialItemDiscountEdit(), "POST", "rpMode", "5", "Discount", " ", "ItemIDS", "p3").contains("Discount value cannot be empty"));
        assertNull(value("select `ID` from `special_items_discounts`"));
        render(new SpecialItemDiscountEdit(), "POST", "rpMode", "5", "Discount", "15", "ItemType", "p", "ItemIDS", "p3,s5,", "MinimumQty", "2", "Desc", "bulk");
        // ItemIDS p3,s5, is stored without its trailing comma, and the new item discount is active
        // with Status 1.
        assertEquals("15|p|p3,s5|2|1", value("select concat_ws('|',`Discount`,`ItemType`,`ItemIDS`,`MinimumQty`,`Status`) from `special_items_discounts` where `Desc`='bulk'"));
    }

    @Test
    void serviceParticipantsAreRegisteredOncePerStaff() {
        seed();
        invoice(1, "2026-11-02", 0);
        login("87");
        // An ID with no invoice behind it fails, and the failure surfaces as an
        // IllegalStateException whose cause carries the not-found message.
        Exception e = assertThrows(IllegalStateException.class, () -> render(new ServiceParticipantsRegister(), "POST", "rpMode", "5", "ID", "99", "registerparticipants", "1"));
        assertTrue(e.getCause().getMessage().contains("not found"), e.getCause().getMessage());
        // Staff for service 10 arrive as repeated SID_10[] values: 2, 3, a second 2, and the
        // non-numeric x.
        String page = render(new ServiceParticipantsRegister(), "POST", "rpMode", "5", "ID", "1", "registerparticipants", "1",
                "SID_10[]", "2", "SID_10[]", "3", "SID_10[]", "2", "SID_10[]", "x");
        assertTrue(page.contains("participants for"), page);
        // Only two rows survive, for staff 2 and 3: the repeated 2 and the x are dropped, and each
        // row records 2 participants.
        assertEquals("2|3|2", value("select concat_ws('|',min(`StaffID`),max(`StaffID`),count(*)) from `serviceparticipants` where `InvoiceID`=1 and `SID`=10 and `Participants`=2"));
        // The invoice is then flagged in SRPartReg as having its participants registered.
        assertEquals("1", value("select `SRPartReg` from `invoice` where `ID`=1"));
    }

    @Test
    void invoiceItemsPopupListsStockAndServicesToPrivilegedUsersOnly() {
        seed();
        login("13");
        // With module 13 alone, the popup does not list the stocked product.
        assertFalse(render(new InvoiceSalesItemsPopServlet(), "GET", "rpMode", "1").contains("Mango Juice"));
        // Modules 53 and 54 are added and company settings are loaded; only then must the popup
        // show the product, its warehouse and the service.
        login("13", "53", "54");
        loadCompanySettings("`RenderServices`=1,`BuySellProducts`=1", "`RenderServices`=0,`BuySellProducts`=0");
        String page = render(new InvoiceSalesItemsPopServlet(), "GET", "rpMode", "1");
        assertTrue(page.contains("Mango Juice") && page.contains("Main Store") && page.contains("Delivery"), page);
    }
}
