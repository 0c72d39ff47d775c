/*
 * Writes invoices and quotations through SalesInvoiceWriteServlet and SalesInvoiceWriteServlet2,
 * then checks the stored items, stock, customer balances and receipts. write() sends a fixed form
 * for customer 7 with the two ITEMS lines: a juice line of 2 × 200 and a service line of 1 × 100,
 * totalling 500. Each test can override single fields. Other tests cover withholding tax, the
 * weekly cash check, receipts taken during invoicing, buy-N-get-free offers and offline sync
 * pricing. For the mail tests, newRequest is overridden to build requests through LocalMail, and
 * the mail is read from a GreenMail server registered for the class.
 */
package app.sales;

import app.mail.LocalMail;
import app.web2.AppHelper;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.jupiter.api.Assertions.*;

class InvoiceWriteTest extends SalesData {
    /**
     * The field is static, so JUnit runs one mail server for the whole class.
     */
    @RegisterExtension
    static GreenMailExtension mail = LocalMail.server();

    /** type, id, qty, price, taxable, price before discount, discount, note: one line each. */
    private static final String ITEMS = "1\n4\n2\n200\n0\n200\n0\nchilled\n0\n5\n1\n100\n0\n100\n0\nto the shop";

    private String write(String... extra) {
        // The posted Total and TheTotal of 500 match the items, and nothing is paid.
        String[] base = {"rpMode", "4", "CustomerID", "7", "customertype", "1", "Currency", "0", "Items", "2", "ItemsData", ITEMS,
                "Total", "500", "TheTotal", "500", "Paid", "0", "Poption", "0", "Supplied", "1"};
        // A LinkedHashMap lets a key in extra replace the base value in its original position
        // while the other fields keep their order; the map is then flattened back to name, value
        // pairs.
        java.util.Map<String, String> form = new java.util.LinkedHashMap<>();
        for (int i = 0; i < base.length; i += 2) form.put(base[i], base[i + 1]);
        for (int i = 0; i < extra.length; i += 2) form.put(extra[i], extra[i + 1]);
        return render(new SalesInvoiceWriteServlet(), "POST", form.entrySet().stream().flatMap(e -> java.util.stream.Stream.of(e.getKey(), e.getValue())).toArray(String[]::new));
    }

    @Test
    void writingAnInvoiceStoresItemsAndTakesStock() {
        seed();
        login("12");
        String page = write();
        assertTrue(page.contains("written to Customer: 7 Amount: &#36;500.00"), page);
        String id = value("select `ID` from `invoice` where `CustomerID`=7 and `Total`=500");
        assertEquals("2 chilled", value("select concat(`Qty`+0,' ',`Note`) from `productsitems` where `InvoiceID`=" + id + " and `StockID`=4"));
        assertEquals("1 to the shop", value("select concat(`Qty`+0,' ',`Note`) from `servicesitems` where `InvoiceID`=" + id + " and `ServiceID`=5"));
        // Stock 4 is left with 48 units after the 2 juices are sold.
        assertEquals("48", value("select `UnitsInStock`+0 from `stocks` where `ID`=4"));
        // Nothing was paid, so the full 500 stands as a debt of -500.
        assertEquals("-500", value("select `CurrentBal`+0 from `customers` where `ID`=7"));

        // a walk-in sale needs the new customer's name: nothing is written without it
        page = write("customertype", "0");
        assertTrue(page.contains("At least the name of the new Customer should be provided"), page);
        // Still only one invoice: the refused walk-in sale added none.
        assertEquals("1", value("select count(*) from `invoice`"));
    }

    @Test
    void anInvoiceWithWithholdingTaxRecordsTheCustomersNewBalance() {
        seed();
        login("12");
        // The 500 debt less the 50 withheld gives -450, and the invoice row records the same
        // balance.
        String page = write("WHTax", "50");
        assertEquals("-450", value("select `CurrentBal`+0 from `customers` where `ID`=7"), page);
        assertEquals("-450", value("select `CurrentBal`+0 from `invoice` where `CustomerID`=7"));
    }

    @Test
    void aCashierWhoseLastWeekBalancedToTheCentMaySell() {
        seed();
        // client 8 checks last week's cash (Monday to Sunday) of every user but the first
        addUser(2, "12");
        login("12");
        AppHelper.loadUserAccount(db, ac, 2);
        // The session row is switched to user 2, matching the account just loaded, so the sale is
        // made as that cashier.
        db.executeUpdate("update `session` set `UID`=2 where `SessionID`='" + session.getId() + "'");
        ac.clientId = 8;
        // These tables are emptied so that only the rows inserted below enter the weekly figure.
        db.executeUpdate("delete from `expensies`");
        db.executeUpdate("delete from `bankedcash`");
        db.executeUpdate("delete from `pvoucher`");
        // dayofweek runs from 1 (Sunday) to 7; going back dayofweek+3 days, or 11 days on a
        // Sunday, always lands on the Wednesday of the previous Monday-to-Sunday week, so a Monday
        // (2) goes back 5 days and a Sunday goes back 11.
        String wednesday = value("select date_sub(utc_date(), interval if(dayofweek(utc_date())=1, 11, dayofweek(utc_date())+3) day)");
        // Cash in of 150.30, less 50.10 spent and 100.20 banked, balances to exactly 0.00.
        db.executeUpdate("insert into `receipts` set `ID`=1,`UserID`=2,`PaymentMode`='0',`Amount`=150.30,`DateTime`='" + wednesday + "'");
        db.executeUpdate("insert into `expensies` set `ID`=1,`UserID`=2,`Approved`=1,`FundFrom`=0,`Amount`=50.10,`DateTime`='" + wednesday + "'");
        db.executeUpdate("insert into `bankedcash` set `ID`=1,`UserID`=2,`Approved`=1,`FundSource`=0,`Amount`=100.20,`DateCashReceived`='" + wednesday + "'");
        // today's takings are banked next week
        db.executeUpdate("insert into `receipts` set `ID`=2,`UserID`=2,`PaymentMode`='0',`Amount`=500,`DateTime`=utc_date()");
        String page = write();
        assertTrue(page.contains("written to Customer: 7"), page);
    }

    @Test
    void aReceiptWithTheInvoiceIsCountedInTheReceiptViewAndSalesSummary() {
        seed();
        login("12", "17", "497");
        ac.putSetting("CustomersMakePaymentsDuringInvoicing", "1");
        // no category sent: the receipt takes the shipped category 23 / subcategory 39
        String written = write("Paid", "500");
        assertEquals("500 23 39", value("select concat(`Amount`+0,' ',`CategoryID`,' ',`SubCategoryID`) from `receipts` where `CustomerID`=7"), written);
        String today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
        // The one-day report window is today's date in UTC, and tags are stripped the same way
        // text() does in the views test.
        String view = render(new SalesReceiptView(), "POST", "rpMode", "1", "startDate", today, "stopDate", today).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
        assertTrue(view.contains("Total Records: 1 Total: &#36;500.00"), view);
        String summary = render(new SalesSummaryServlet(), "POST", "rpMode", "1", "startDate", today, "stopDate", today).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
        assertTrue(summary.contains("Payment-Receipts Type Amount Cash &#36;500.00"), summary);
    }

    @Test
    void aProductWithoutABuyNGetFreeOfferSellsWhenSuchOffersAreOn() {
        seed();
        login("12");
        // With the offer setting on, the juice still drops from its seeded level to 48, so the
        // sale goes through as usual.
        ac.putSetting("BuyNXqtyGetNFree", "1");
        String page = write();
        assertEquals("48", value("select `UnitsInStock`+0 from `stocks` where `ID`=4"), page);
    }

    @Test
    void aSyncIsPricedLikeAnyOtherSaleUnlessTheUserWorksOffline() {
        seed();
        login("12");
        // two juices at an old price of 150 (the stock now sells at 200)
        String[] oldPrice = {"ItemsData", ITEMS.replaceFirst("\n2\n200\n0\n200\n", "\n2\n150\n0\n150\n"), "Total", "400", "TheTotal", "400", "offlineid", "OF-1", "_offlinesync", "1"};
        String page = write(oldPrice);
        // Priced at the stock's current 200, the cart comes to 2 × 200 + 100 = 500, which differs
        // from the posted 400, so the sync is refused and no invoice is written.
        assertTrue(page.contains("is different from given Total: 400"), page);
        assertEquals("0", value("select count(*) from `invoice`"));
        // a sale made offline keeps the price it was sold at
        login("12", "524");
        ac.putSetting("PartlyWorkOffline", "1");
        page = write(oldPrice);
        assertEquals("400", value("select `Total`+0 from `invoice` where `OF_ID`='OF-1'"), page);
    }

    @Test
    void proformaInvoiceIsStoredWithItsItems() {
        seed();
        login("14");
        // The quotation form carries QValidTo in place of the payment fields.
        String page = render(new SalesInvoiceWriteServlet2(), "POST", "rpMode", "4", "CustomerID", "7", "customertype", "1", "Currency", "0",
                "Items", "2", "ItemsData", ITEMS, "Total", "500", "QValidTo", "2026-04-30");
        assertTrue(page.contains("written to Customer: 7 Amount:&#36;500.0"), page);
        String id = value("select `ID` from `invoicep` where `CustomerID`=7");
        assertNotNull(id, page);
        // union all counts the product line in productsitemsp and the service line in
        // servicesitemsp together: both cart lines are stored.
        assertEquals("2", value("select count(*) from (select `ID` from `productsitemsp` where `PInvoiceID`=" + id + " union all select `ID` from `servicesitemsp` where `PInvoiceID`=" + id + ") t"));
    }

    @Override
    protected MockHttpServletRequest newRequest(String method) {
        return LocalMail.finishingRequest(context, method);
    }

    /** Customer 7 gets an e-mail address and is mailed its transactions by a user with the given modules. */
    private void mailCustomer(String... moduleIds) {
        seed();
        // Customer 7 is made able to receive e-mail and given an address.
        db.executeUpdate("update `customers` set `CanReceiveEmail`=1,`Email`='ada@example.com' where `ID`=7");
        // Outgoing mail is pointed at this class's GreenMail server.
        LocalMail.pointAt(db, mail);
        registered.add(SalesInvoicePrinter.class); // the mailer finds the printer among the servlets
        login(moduleIds);
        // EmailCustomerTransaction turns on mailing of the written document to the customer.
        ac.putSetting("EmailCustomerTransaction", "1");
    }

    @Test
    void invoiceMailGoesOutAfterTheRequestHasFinished() throws Exception {
        // The lambda performs the setup and the write and returns its request; mailAfterRequest
        // then gives back the mail body, which must hold the juice note and the 500 total.
        String body = LocalMail.mailAfterRequest(mail, db, () -> {
            mailCustomer("12", "78", "33"); // 78: the invoice printer; 33: the print links, built from the request
            MockHttpServletRequest rq = request("POST", "rpMode", "4", "CustomerID", "7", "customertype", "1", "Currency", "0", "Items", "2", "ItemsData", ITEMS,
                    "Total", "500", "TheTotal", "500", "Paid", "0", "Poption", "0", "Supplied", "1");
            render(new SalesInvoiceWriteServlet(), rq);
            return rq;
        });
        assertTrue(body.contains("chilled") && body.contains("500.00"), body);
    }

    @Test
    void proformaInvoiceMailGoesOutAfterTheRequestHasFinished() throws Exception {
        // The same check, this time for a quotation written by SalesInvoiceWriteServlet2.
        String body = LocalMail.mailAfterRequest(mail, db, () -> {
            mailCustomer("14", "81", "33"); // 81: the quotation printer; 33: the print links, built from the request
            MockHttpServletRequest rq = request("POST", "rpMode", "4", "CustomerID", "7", "customertype", "1", "Currency", "0",
                    "Items", "2", "ItemsData", ITEMS, "Total", "500", "QValidTo", "2026-04-30");
            render(new SalesInvoiceWriteServlet2(), rq);
            return rq;
        });
        assertTrue(body.contains("chilled") && body.contains("500.00"), body);
    }
}
