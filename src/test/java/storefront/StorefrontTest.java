package storefront;

import app.PageHarness;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import paygateway.PayGateway;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class StorefrontTest extends PageHarness {

    @Test
    void storefrontIsCreatedForALocationUserAndEdited() {
        db.executeUpdate("delete from `storefront_config`");
        addUser(2, "253");
        login("253");
        String refused = render(new SfCreateServlet(), "POST", "rpMode", "4", "LocationID", "1", "s_UserID", "1", "s_StoreName", "Main Shop");
        assertTrue(refused.contains("cannnot be used"), refused);
        render(new SfCreateServlet(), "POST", "rpMode", "4", "LocationID", "1", "s_UserID", "2", "s_StoreName", "Main Shop",
                "s_ItemsPerPage", "24", "s_ContactEmail", "shop@example.com");
        assertEquals("Main Shop", value("select `s_StoreName` from `storefront_config` where `s_configid`=1"));
        String twice = render(new SfCreateServlet(), "POST", "rpMode", "4", "LocationID", "1", "s_UserID", "2", "s_StoreName", "Again");
        assertTrue(twice.contains("already exist"), twice);

        render(new StorefrontEditServlet(), "POST", "rpMode", "4", "ID", "1", "s_UserID", "2", "s_StoreName", "Corner Shop", "s_ItemsPerPage", "12");
        assertEquals("Corner Shop", value("select `s_StoreName` from `storefront_config` where `s_configid`=1"));
        assertEquals("12", value("select `s_ItemsPerPage` from `storefront_config` where `s_configid`=1"));
    }

    @Test
    void pagesAreWrittenToFilesAndListed(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        ac.appProperties.setProperty("ClientResPath", dir.toString());
        db.executeUpdate("delete from `storefront_pages`");
        login("268");
        String missing = render(new PageCreateServlet(), "POST", "rpMode", "4", "urlname", "About", "title", "About us", "body", "<p>Hi</p>");
        assertTrue(missing.contains("Page Name not provided"), missing);
        render(new PageCreateServlet(), "POST", "rpMode", "4", "urlname", "About", "name", "about", "title", "About us", "type", "1", "body", "<p>Who we are</p>");
        render(new PageCreateServlet(), "POST", "rpMode", "4", "urlname", "Terms", "name", "terms", "title", "Terms", "type", "2", "body", "<p>Rules</p>");
        String path = value("select `contentpath` from `storefront_pages` where `name`='about'");
        assertEquals("<p>Who we are</p>", Files.readString(dir.resolve("ClientRes").resolve(path)));
        String list = render(new PageViewServlet(), "GET", "rpMode", "1");
        assertTrue(list.contains("About us") && list.contains("Terms"), list);
    }

    @Test
    void gatewayIsConfiguredAndAPendingPaymentMarkedPaidOnce() {
        db.executeUpdate("delete from `online_payments`");
        db.executeUpdate("replace into `customers` set `ID`=501,`FirstName`='Ngozi',`LastName`='Eze',`Status`=1");
        login("255", "256");
        render(new PaymentGatewayEditServlet(), "POST", "rpMode", "4", "Gw_No", "2", "Status", "1", "Name", "Bank Transfer",
                "Desc", "Pay into our account", "Instruction", "Use your order number as reference");
        assertEquals("1", value("select `Status` from `payment_gateways` where `Gw_No`=2"));
        assertTrue(render(new PaymentGatewayListServlet(), "GET").contains("Use your order number as reference"));

        db.executeUpdate("insert into `online_payments` set `SN`=7,`LocationID`=1,`CustomerID`=501,`Desc`='Site Order No:7',`Amount`=2500,`gw_no`=2,`Status`=0,`datetime`=UTC_DATE(),`datetime_`=UTC_TIME()");
        db.executeUpdate("insert into `online_payments` set `SN`=8,`LocationID`=1,`CustomerID`=501,`Desc`='Site Order No:8',`Amount`=900,`gw_no`=2,`Status`=0,`datetime`=UTC_DATE(),`datetime_`=UTC_TIME()");
        render(new StoreFrontMarkPaid(), "POST", "rpMode", "5", "on", "7", "lid", "1", "gw_txid", "TLR-123", "gw_message", "Teller");
        assertEquals("1", value("select `Status` from `online_payments` where `SN`=7"));
        assertEquals("TLR-123", value("select `gw_txid` from `online_payments` where `SN`=7"));
        assertEquals("0", value("select `Status` from `online_payments` where `SN`=8"));
        String again = render(new StoreFrontMarkPaid(), "POST", "rpMode", "5", "on", "7", "lid", "1", "gw_txid", "X");
        assertTrue(again.contains("Could not update record"), again);
        String list = render(new StoreFrontPaymentsView(), "GET", "rpMode", "1");
        assertTrue(list.contains("Site Order No:7") && list.contains("Site Order No:8"), list);
    }

    /** The storefront page at path (after /s): what its template would show. */
    private String route(String path, String... params) {
        MockHttpServletRequest rq = request("POST", params);
        rq.setPathInfo(path);
        render(new StorefrontRouter(), rq);
        return String.valueOf(rq.getAttribute("pagecontent"));
    }

    /** Store 1 run by the fixture user, the card gateways at the stand-in, services 901 (1500) and 902 (500); the new order's SN. */
    private String order(PayGateway gateway, String gwNo, String... cart) {
        db.executeUpdate("delete from `online_payments`");
        db.executeUpdate("replace into `storefront_config` set `s_configid`=1,`s_UserID`=1,`s_Template`=1,`s_StoreName`='Main Shop'");
        db.executeUpdate("update `payment_gateways` set `Status`=1,`SKey`='sk_test',`PKey`='pk_test' where `Gw_No`=" + gwNo);
        db.executeUpdate("update `users` set `Access`='0:12:14:' where `UID`=1");
        for (String id : new String[] {"901", "902"}) {
            db.executeUpdate("replace into `services` set `ID`=" + id + ",`Name`='Service " + id + "',`Price`=" + (id.equals("901") ? 1500 : 500) + ",`CategoryID`=1");
            db.executeUpdate("replace into `services_cust` set `__ID`=" + id);
        }
        ac.appProperties.setProperty("PaystackUrl", gateway.url());
        ac.appProperties.setProperty("RavepayUrl", gateway.url());
        for (int i = 0; i < cart.length; i += 3) {
            route("/1/addtocart", "psid", cart[i], "qty", cart[i + 1], "price", cart[i + 2]);
        }
        route("/1/placeorder", "FirstName", "Ada", "LastName", "Obi", "Email", "ada@example.com", "MobileNumber", "0801", "poption", gwNo);
        assertEquals(302, response.getStatus(), ac.getFooterBuffer());
        return value("select `SN` from `online_payments` where `gw_no`=" + gwNo);
    }

    @Test
    void cardOrderIsPaidOnlyOnceTheGatewaySaysSo() throws Exception {
        PayGateway gateway = new PayGateway(0);
        try {
            String sn = order(gateway, "3", "s901", "1", "1500", "s902", "2", "500");
            assertEquals("2500", value("select round(`Amount`) from `online_payments` where `SN`=" + sn));
            assertTrue(route("/1/pay_finished", "orderid", sn, "reference", "SO_99").contains("not found"));
            assertTrue(route("/1/pay_finished", "orderid", sn).contains("not yet complete"));
            assertEquals("0", value("select `Status` from `online_payments` where `SN`=" + sn));

            assertTrue(gateway.markPaid("SO_" + sn));
            assertTrue(route("/1/pay_finished", "orderid", sn).contains("Payment was successful"));
            assertEquals("2", value("select `Status` from `online_payments` where `SN`=" + sn));
        } finally {
            gateway.stop();
        }
    }

    @Test
    void secondGatewayLeavesAnUnpaidOrAUnderpaidOrderOpen() throws Exception {
        PayGateway gateway = new PayGateway(0);
        try {
            String sn = order(gateway, "4", "s902", "3", "500");
            assertTrue(route("/1/pay_finished", "orderid", sn).contains("not yet complete"));
            gateway.markPaid("SO_" + sn);
            db.executeUpdate("update `online_payments` set `Amount`=1600 where `SN`=" + sn);
            assertTrue(route("/1/pay_finished", "orderid", sn).contains("Amount Paid is different"));
            assertEquals("0", value("select `Status` from `online_payments` where `SN`=" + sn));
        } finally {
            gateway.stop();
        }
    }
}
