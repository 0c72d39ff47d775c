/*
 * Covers the storefront admin servlets and the shopper-facing StorefrontRouter. Admin tests render
 * servlets and check the stored rows and the escaped HTML. Shopper tests go through go, which
 * posts a path to the router; route then reads the pagecontent attribute it set, and page runs the
 * forwarded JSP through Jasper over src/main/webapp. shop sets up store 1 with two services and an
 * active gateway, and order adds a checkout whose card payment URLs point at the test's
 * PayGateway. The harness session and response carry over between calls within a test, which lets
 * the cart, login and captcha steps build on one another.
 */
package storefront;

import app.PageHarness;
import jakarta.servlet.ServletContext;
import jakarta.servlet.descriptor.JspConfigDescriptor;
import jakarta.servlet.jsp.JspFactory;
import nl.captcha.Captcha;
import org.apache.jasper.runtime.JspFactoryImpl;
import org.apache.jasper.servlet.JspServlet;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import paygateway.PayGateway;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests that read files or run JSPs swap ClientResPath, the webapp path or the gateway URLs in
 * ac.appProperties for the length of that test.
 */
class StorefrontTest extends PageHarness {

    @Test
    void storefrontIsCreatedForALocationUserAndEdited() {
        db.executeUpdate("delete from `storefront_config`");
        addUser(2, "253");
        login("253");
        // User 1 is refused as the store's user with this message, while user 2, added above, is
        // accepted.
        String refused = render(new SfCreateServlet(), "POST", "rpMode", "4", "LocationID", "1", "s_UserID", "1", "s_StoreName", "Main Shop");
        assertTrue(refused.contains("cannnot be used"), refused);
        render(new SfCreateServlet(), "POST", "rpMode", "4", "LocationID", "1", "s_UserID", "2", "s_StoreName", "Kemi's Stores",
                "s_ItemsPerPage", "24", "s_ContactEmail", "shop@example.com");
        // The first store gets configid 1 because the table was emptied.
        assertEquals("Kemi's Stores", value("select `s_StoreName` from `storefront_config` where `s_configid`=1"));
        String twice = render(new SfCreateServlet(), "POST", "rpMode", "4", "LocationID", "1", "s_UserID", "2", "s_StoreName", "Again");
        // Location 1 already has a store, so a second one is refused.
        assertTrue(twice.contains("already exist"), twice);

        // rpMode 4 with ID 1 updates the existing store instead of making a new one.
        render(new StorefrontEditServlet(), "POST", "rpMode", "4", "ID", "1", "s_UserID", "2", "s_StoreName", "Corner Shop", "s_ItemsPerPage", "12");
        assertEquals("Corner Shop", value("select `s_StoreName` from `storefront_config` where `s_configid`=1"));
        assertEquals("12", value("select `s_ItemsPerPage` from `storefront_config` where `s_configid`=1"));
    }

    @Test
    void storeNameAndLogoAreShownAsTyped() {
        db.executeUpdate("delete from `storefront_config`");
        addUser(2, "253");
        login("253", "254");
        render(new SfCreateServlet(), "POST", "rpMode", "4", "LocationID", "1", "s_UserID", "2", "s_StoreName", "Tom & Jerry", "s_Logo", "tom&jerry.png");
        String list = render(new StoreFrontView(), "GET", "rpMode", "1");
        assertTrue(list.contains("<td>Tom &amp; Jerry</td>"), list);
        String form = render(new StorefrontEditServlet(), "GET", "ID", "1");
        // The logo file name must be escaped inside the img src attribute as well.
        assertTrue(form.contains("<img src='res/img/items/tom&amp;jerry.png'"), form);
    }

    @Test
    void pageWithAFormOpensWholeInTheEditor(@org.junit.jupiter.api.io.TempDir Path dir) {
        // Page bodies are written under this temporary folder.
        ac.appProperties.setProperty("ClientResPath", dir.toString());
        db.executeUpdate("delete from `storefront_pages`");
        login("268");
        render(new PageCreateServlet(), "POST", "rpMode", "4", "urlname", "Contact", "name", "contact", "title", "Contact us", "type", "1",
                "body", "<p>Write to us</p><textarea name=\"note\"></textarea>");
        String form = render(new PageEditServlet(), "GET", "ID", value("select `sn` from `storefront_pages` where `name`='contact'"));
        // The body is escaped inside the editor's textarea, so its own </textarea> cannot close
        // the editor early; the real closing tag follows right after it.
        assertTrue(form.contains("&lt;p&gt;Write to us&lt;/p&gt;&lt;textarea name=&quot;note&quot;&gt;&lt;/textarea&gt;</textarea>"), form);
    }

    @Test
    void pagesAreWrittenToFilesAndListed(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        ac.appProperties.setProperty("ClientResPath", dir.toString());
        db.executeUpdate("delete from `storefront_pages`");
        login("268");
        String missing = render(new PageCreateServlet(), "POST", "rpMode", "4", "urlname", "About", "title", "About us", "body", "<p>Hi</p>");
        // name is missing, so this page is refused and not stored.
        assertTrue(missing.contains("Page Name not provided"), missing);
        render(new PageCreateServlet(), "POST", "rpMode", "4", "urlname", "About", "name", "about", "title", "About us", "type", "1", "body", "<p>Who we are</p>");
        render(new PageCreateServlet(), "POST", "rpMode", "4", "urlname", "Terms", "name", "terms", "title", "Terms", "type", "2", "body", "<p>Rules</p>");
        String path = value("select `contentpath` from `storefront_pages` where `name`='about'");
        // The body must land, exactly as posted, in a file at ClientRes/contentpath under
        // ClientResPath.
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
        // on names order SN 7 and lid names its location. Only that payment may change, and the
        // teller reference is saved as gw_txid.
        render(new StoreFrontMarkPaid(), "POST", "rpMode", "5", "on", "7", "lid", "1", "gw_txid", "TLR-123", "gw_message", "Teller");
        assertEquals("1", value("select `Status` from `online_payments` where `SN`=7"));
        assertEquals("TLR-123", value("select `gw_txid` from `online_payments` where `SN`=7"));
        assertEquals("0", value("select `Status` from `online_payments` where `SN`=8"));
        String again = render(new StoreFrontMarkPaid(), "POST", "rpMode", "5", "on", "7", "lid", "1", "gw_txid", "X");
        // SN 7 is already paid, so marking it again updates nothing and the page says so.
        assertTrue(again.contains("Could not update record"), again);
        String list = render(new StoreFrontPaymentsView(), "GET", "rpMode", "1");
        assertTrue(list.contains("Site Order No:7") && list.contains("Site Order No:8"), list);
    }

    @Test
    void paymentsXmlKeepsAnAmpersandInTheGatewayMessage() {
        db.executeUpdate("delete from `online_payments`");
        login("255", "256");
        db.executeUpdate("insert into `online_payments` set `SN`=9,`LocationID`=1,`CustomerID`=0,`Desc`='Site Order No:9',`Amount`=700,`gw_no`=2,`Status`=1,`gw_message`='Paid at Smith & Sons',`datetime`=UTC_DATE(),`datetime_`=UTC_TIME()");
        String xml = render(new StoreFrontPaymentsView(), "GET", "rpMode", "2");
        // The & in the gateway message must be escaped inside the XML attribute.
        assertTrue(xml.contains("Gw_Message=\"Paid at Smith &amp; Sons\""), xml);
    }

    /** The storefront page at path (after /s): the request the router filled and forwarded. */
    private MockHttpServletRequest go(String path, String... params) {
        // Builds the POST through the harness, sets the path that follows /s, and runs the router.
        // It returns the request so callers can read what the router set; the forward target ends
        // up in the shared response.
        MockHttpServletRequest rq = request("POST", params);
        rq.setPathInfo(path);
        render(new StorefrontRouter(), rq);
        return rq;
    }

    /** The storefront page at path (after /s): what the router hands its template as pagecontent. */
    private String route(String path, String... params) {
        // String.valueOf turns a missing attribute into the text "null" instead of throwing.
        return String.valueOf(go(path, params).getAttribute("pagecontent"));
    }

    /**
     * Created on first use and kept for the whole run, so each JSP is compiled only once.
     */
    private static JspServlet jsp;

    /** The storefront page at path (after /s) as its template shows it: the JSP the router forwarded to, run by Jasper over the web root. */
    private String page(String path, String... params) throws Exception {
        MockHttpServletRequest rq = go(path, params);
        if (jsp == null) {
            // Rooted at src/main/webapp so that forwarded paths such as /WEB-INF/store/t1/cart.jsp
            // resolve to the source files.
            MockServletContext web = new MockServletContext("src/main/webapp", new FileSystemResourceLoader()) {
                @Override
                public JspConfigDescriptor getJspConfigDescriptor() {
                    return null; // no web.xml
                }
            };
            // Jasper uses this temp directory, target/jsp, as its scratch space for the generated
            // and compiled pages.
            web.setAttribute(ServletContext.TEMPDIR, Files.createDirectories(Path.of("target", "jsp")).toFile());
            // Jasper reads an InstanceManager from this attribute when it creates instances for
            // the pages.
            web.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
            // Compiled pages get their page context from the default JspFactory, so the factory
            // has to be set before the first page runs.
            JspFactory.setDefaultFactory(new JspFactoryImpl());
            jsp = new JspServlet();
            jsp.init(new MockServletConfig(web));
        }
        // The router's forward target becomes the servlet path, with no path info, which is how
        // JspServlet picks the page to run. The request keeps the attributes the router set.
        rq.setServletPath(response.getForwardedUrl());
        rq.setPathInfo(null);
        MockHttpServletResponse out = new MockHttpServletResponse();
        jsp.service(rq, out);
        return out.getContentAsString();
    }

    /** Store 1 run by the fixture user, gateway gwNo on, services 901 (1500) and 902 (500) for sale. */
    private void shop(String gwNo) {
        // Emptying these tables also lets order find the new payment by gw_no alone.
        for (String t : new String[] {"online_payments", "invoice", "invoice_cust"}) {
            db.executeUpdate("delete from `" + t + "`"); // invoices others wrote with IDs of their own would meet the new one's
        }
        db.executeUpdate("replace into `storefront_config` set `s_configid`=1,`s_UserID`=1,`s_Template`=1,`s_StoreName`='Main Shop',`s_ShowItemPrice`=1,`s_AllowItemOrderPlacement`=1");
        // Switches the chosen gateway on and gives it test keys.
        db.executeUpdate("update `payment_gateways` set `Status`=1,`SKey`='sk_test',`PKey`='pk_test' where `Gw_No`=" + gwNo);
        // Gives the store's user 1 only codes 12 and 14; the checkout-account test widens this.
        db.executeUpdate("update `users` set `Access`='0:12:14:' where `UID`=1");
        for (String id : new String[] {"901", "902"}) {
            // Service 901 costs 1500 and service 902 costs 500, and each gets its services_cust
            // row.
            db.executeUpdate("replace into `services` set `ID`=" + id + ",`Name`='Service " + id + "',`Price`=" + (id.equals("901") ? 1500 : 500) + ",`CategoryID`=1");
            db.executeUpdate("replace into `services_cust` set `__ID`=" + id);
        }
    }

    /** {@link #shop} with column (a store setting) at value, loaded afresh as a shopper's next visit loads it. */
    private void shop(String column, int value) {
        shop("2");
        db.executeUpdate("update `storefront_config` set `" + column + "`=" + value + " where `s_configid`=1");
        // Because of this, each loop pass in the tests below sees its own value rather than the
        // previous pass's.
        ac.putIntSetting("s_configid", 0);
    }

    @Test
    void pricesAreListedOnlyWhenTheStoreShowsThem() throws Exception {
        // Runs first with the setting on, then off. Names and the Add to cart button must show in
        // both passes.
        for (int shown = 1; shown >= 0; shown--) {
            shop("s_ShowItemPrice", shown);
            String list = page("/1/products"), item = page("/1/product/s901");
            // The page writes the dollar sign as the HTML entity &#36;.
            assertEquals(shown == 1, list.contains("<th>Price</th>") && list.contains("&#36;1500") && list.contains("&#36;500"), list);
            assertEquals(shown == 1, item.contains("Price: &#36;1500"), item);
            assertTrue(list.contains("Service 902") && item.contains("<h2>Service 901</h2>") && item.contains("<button>Add to cart</button>"), item);
        }
    }

    @Test
    void addToCartAndTheCartLinkOnlyWhenTheStoreTakesOrders() throws Exception {
        // Orders are allowed in the first pass and refused in the second, and prices must show
        // both times.
        for (int allowed = 1; allowed >= 0; allowed--) {
            shop("s_AllowItemOrderPlacement", allowed);
            String list = page("/1/products"), item = page("/1/product/s902");
            assertEquals(allowed == 1, list.contains("action=\"http://localhost/s/1/addtocart\"") && list.contains("href=\"http://localhost/s/1/cart\""), list);
            assertEquals(allowed == 1, item.contains("<button>Add to cart</button>"), item);
            assertTrue(list.contains("&#36;1500") && item.contains("Price: &#36;500"), item);
        }
    }

    /** {@link #shop} with the card gateways at the stand-in and the cart (psid, qty, price ...) ordered; the new order's SN. */
    private String order(PayGateway gateway, String gwNo, String... cart) {
        shop(gwNo);
        ac.appProperties.setProperty("PaystackUrl", gateway.url());
        ac.appProperties.setProperty("RavepayUrl", gateway.url());
        // The cart comes in triples of psid, qty and price, so ("s901","1","1500") adds one of
        // service 901.
        for (int i = 0; i < cart.length; i += 3) {
            route("/1/addtocart", "psid", cart[i], "qty", cart[i + 1], "price", cart[i + 2]);
        }
        route("/1/placeorder", "FirstName", "Ada", "LastName", "Obi", "Email", "ada@example.com", "MobileNumber", "0801", "poption", gwNo);
        // Placing the order must answer with a redirect; if it does not, the footer buffer is
        // shown.
        assertEquals(302, response.getStatus(), ac.getFooterBuffer());
        return value("select `SN` from `online_payments` where `gw_no`=" + gwNo);
    }

    @Test
    void cardOrderIsPaidOnlyOnceTheGatewaySaysSo() throws Exception {
        PayGateway gateway = new PayGateway(0);
        try {
            // One 901 at 1500 plus two 902 at 500 make 2500.
            String sn = order(gateway, "3", "s901", "1", "1500", "s902", "2", "500");
            assertEquals("2500", value("select round(`Amount`) from `online_payments` where `SN`=" + sn));
            // A reference the gateway does not know is reported as not found.
            assertTrue(route("/1/pay_finished", "orderid", sn, "reference", "SO_99").contains("not found"));
            // With no reference posted, the gateway has not yet marked the order paid, so it stays
            // open at Status 0.
            assertTrue(route("/1/pay_finished", "orderid", sn).contains("not yet complete"));
            assertEquals("0", value("select `Status` from `online_payments` where `SN`=" + sn));

            assertTrue(gateway.markPaid("SO_" + sn));
            String paid = route("/1/pay_finished", "orderid", sn);
            assertTrue(paid.contains("Payment was successful"));
            // Once paid, the payment moves to Status 2 and is linked to a new invoice.
            assertEquals("2", value("select `Status` from `online_payments` where `SN`=" + sn));
            assertNotEquals("0", value("select `InvoiceID` from `online_payments` where `SN`=" + sn), paid);
        } finally {
            gateway.stop();
        }
    }

    @Test
    void secondGatewayLeavesAnUnpaidOrAUnderpaidOrderOpen() throws Exception {
        PayGateway gateway = new PayGateway(0);
        try {
            // Three of service 902 at 500 make 1500.
            String sn = order(gateway, "4", "s902", "3", "500");
            assertTrue(route("/1/pay_finished", "orderid", sn).contains("not yet complete"));
            gateway.markPaid("SO_" + sn);
            // Raising the stored amount to 1600 makes it differ from the 1500 the order was paid
            // with.
            db.executeUpdate("update `online_payments` set `Amount`=1600 where `SN`=" + sn);
            assertTrue(route("/1/pay_finished", "orderid", sn).contains("Amount Paid is different"));
            assertEquals("0", value("select `Status` from `online_payments` where `SN`=" + sn));
        } finally {
            gateway.stop();
        }
    }

    @Test
    void shopperSeesTheCartCheckoutAndThankYouPagesOnEveryTemplate() throws Exception {
        shop("2");
        db.executeUpdate("update `payment_gateways` set `Name`='Bank Transfer',`Instruction`='Pay into account 0123 quoting your order' where `Gw_No`=2");
        ac.webappPath = new File("src/main/webapp").getAbsolutePath();
        // Templates 0 to 5 must all forward to the t1 cart page. The setting is reloaded on each
        // pass.
        for (int t = 0; t <= 5; t++) {
            db.executeUpdate("update `storefront_config` set `s_Template`=" + t + " where `s_configid`=1");
            ac.putIntSetting("s_configid", 0);
            go("/1/cart");
            assertEquals("/WEB-INF/store/t1/cart.jsp", response.getForwardedUrl());
        }
        go("/1/addtocart", "psid", "s901", "qty", "1", "price", "1500");
        go("/1/addtocart", "psid", "s902", "qty", "2", "price", "500");
        // The voucher is unknown, yet the cart still shows 3 items for 2500 (1500 + 2 × 500)
        // alongside the error.
        String cart = page("/1/applydvoucher", "dvoucher", "NOSUCH");
        assertTrue(cart.contains("<td>Service 902</td><td>500</td>") && cart.contains("<th>3</th><th>&#36;2500</th>")
                && cart.contains("Given Discount Voucher is not valid") && cart.contains("action=\"http://localhost/s/1/updatecart\""), cart);
        String checkout = page("/1/checkout");
        // Checkout lists gateway 2 by its name and no longer shows the voucher error.
        assertTrue(checkout.contains("<td>Service 901</td><td>1500</td>") && checkout.contains("value=\"2\"> Bank Transfer") && !checkout.contains("Voucher is not valid")
                && checkout.contains("action=\"http://localhost/s/1/placeorder\""), checkout);
        String thanks = page("/1/placeorder", "FirstName", "Ada", "LastName", "Obi", "Email", "ada@example.com", "MobileNumber", "0801", "poption", "2");
        String sn = value("select `SN` from `online_payments` where `gw_no`=2");
        // The thank-you page must show the quotation number, the gateway's instruction and the
        // payment's SN.
        assertTrue(thanks.contains("Order No: " + value("select `QuotationID` from `online_payments` where `SN`=" + sn))
                && thanks.contains("Pay into account 0123 quoting your order") && thanks.contains("Payment Order No:</td><td>" + sn + "<"), thanks);
    }

    @Test
    void changedPasswordWithAnApostropheLogsIn() {
        shop("2");
        // Stored as sha1 of sha1 of the password, the same form the final check uses.
        db.executeUpdate("replace into `customers` set `ID`=761,`FirstName`='Tunde',`Email`='tunde@example.com',`MobileNumber`='0803',`Password`=sha1(sha1('old'))");
        go("/1/dologin", "email", "tunde@example.com", "password", "old");
        go("/1/changepassword", "add_save", "1", "cpass", "old", "npass", "O'Neil&Sons", "npass2", "O'Neil&Sons");
        // The outcome comes back in the header buffer, and the footer buffer is shown on failure.
        assertEquals("Password Changed", ac.getHeaderBuffer(), ac.getFooterBuffer());
        go("/1/logout");
        go("/1/dologin", "email", "tunde@example.com", "password", "O'Neil&Sons");
        // A successful login forwards to the cart page.
        assertEquals("/WEB-INF/store/t1/cart.jsp", response.getForwardedUrl(), ac.getFooterBuffer());
        go("/1/changepassword", "add_save", "1", "cpass", "O'Neil&Sons", "npass", "new", "npass2", "new");
        // Changing the password again, starting from the apostrophe one, proves that one was
        // stored in a form the login check matches.
        assertEquals("1", value("select count(*) from `customers` where `ID`=761 and `Password`=sha1(sha1('new'))"));
    }

    @Test
    void accountOpenedAtCheckoutKeepsTheNameAndPasswordAsTyped() {
        shop("2");
        db.executeUpdate("update `users` set `Access`='0:3:12:14:' where `UID`=1"); // the store's user may add customers
        db.executeUpdate("delete from `customers` where `Email`='sean@example.com'");
        go("/1/addtocart", "psid", "s901", "qty", "1", "price", "1500");
        go("/1/placeorder", "FirstName", "Sean", "LastName", "O'Neil", "Email", "sean@example.com", "MobileNumber", "0805", "poption", "2",
                "createaccount", "1", "Password", "O'Neil&Sons");
        // The apostrophe in the last name must be stored as typed.
        assertEquals("O'Neil", value("select `LastName` from `customers` where `Email`='sean@example.com'"), ac.getFooterBuffer());
        go("/1/logout");
        go("/1/dologin", "email", "sean@example.com", "password", "O'Neil&Sons");
        assertEquals("/WEB-INF/store/t1/cart.jsp", response.getForwardedUrl(), ac.getFooterBuffer());
    }

    @Test
    void voucherCodeWithAnApostropheIsAccepted() throws Exception {
        shop("2");
        db.executeUpdate("delete from `dvoucher`");
        // In SQL '' is one apostrophe, so the stored code is KEMI'S10.
        db.executeUpdate("insert into `dvoucher` set `Status`=1,`LocationID`=0,`Code`='KEMI''S10',`Discount`='10%',`MinimumAmount`=0,`ValidTill`=CURDATE() + interval 1 day");
        go("/1/addtocart", "psid", "s901", "qty", "1", "price", "1500");
        String cart = page("/1/applydvoucher", "dvoucher", "Kemi's10");
        assertFalse(cart.contains("Given Discount Voucher is not valid"), cart);
        // The code typed in lower case is accepted and kept in the cart setting in its stored
        // upper-case form.
        assertEquals("KEMI'S10", ac.getSettingText("s_cart_discount_code"));
    }

    @Test
    void passwordIsResetWithTheRightMobileNumberOnly() throws Exception {
        shop("2");
        db.executeUpdate("replace into `customers` set `ID`=760,`FirstName`='Kemi',`Email`='kemi@example.com',`MobileNumber`='0802',`Password`=sha1(sha1('old'))");
        for (String mobile : new String[] {"0809", "0802"}) {
            // Each pass puts a fresh captcha in the session under simpleCaptcha and posts its
            // answer, so only the mobile number decides the outcome.
            Captcha captcha = new Captcha.Builder(200, 50).addText().build();
            session.setAttribute("simpleCaptcha", captcha);
            String shown = page("/1/resetpassword", "add_save", "1", "captcha", captcha.getAnswer(), "email", "kemi@example.com", "mobile", mobile);
            assertTrue(shown.contains(mobile.equals("0809") ? "does not tally" : "A new password has been generated and sent to your Email: kemi@example.com"), shown);
        }
        // The second pass has reset the password, so the old one no longer matches.
        assertEquals("0", value("select count(*) from `customers` where `ID`=760 and `Password`=sha1(sha1('old'))"));
    }

    @Test
    void passwordIsResetForAnEmailWithAnApostrophe() throws Exception {
        shop("2");
        db.executeUpdate("replace into `customers` set `ID`=762,`FirstName`='Sean',`Email`='o''neil@example.com',`MobileNumber`='0804',`Password`=sha1(sha1('old'))");
        Captcha captcha = new Captcha.Builder(200, 50).addText().build();
        session.setAttribute("simpleCaptcha", captcha);
        String shown = page("/1/resetpassword", "add_save", "1", "captcha", captcha.getAnswer(), "email", "o'neil@example.com", "mobile", "0804");
        // The reset goes through for an address with an apostrophe, and the old password stops
        // matching.
        assertTrue(shown.contains("A new password has been generated and sent to your Email: o"), shown);
        assertEquals("0", value("select count(*) from `customers` where `ID`=762 and `Password`=sha1(sha1('old'))"));
    }
}
