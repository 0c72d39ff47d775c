/*
 * Renders the country, currency and image picker pages and checks their markup, then drives
 * SpamFilter through mock filter chains. The image test points the resource path at a temporary
 * folder, so listing and deleting only touch files the test made. The filter() helper builds a new
 * SpamFilter for each request, so blocks set through the static recordSpam and recordBruteForce
 * calls must be kept at class level to be seen by the next instance.
 */
package app.antispam;

import app.PageHarness;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class PickersAndSpamFilterTest extends PageHarness {

    @Test
    void countryPickerSelectsTheGivenCountry() {
        String page = render(new CountrySelectServlet(), "GET", "ACountry", "NG", "ACountryName", "Nation", "ACountryID", "nat1");
        assertTrue(page.contains("name=\"Nation\" id=\"nat1\""), page);
        assertTrue(page.contains("<option value=\"NG\"    selected=\" selected\"   > Nigeria </option>"), page);
        // Counts the markers: splitting "a selected= b" gives 2 pieces, so pieces minus one is 1,
        // meaning exactly one option is marked selected.
        assertEquals(1, page.split("selected=").length - 1);
    }

    @Test
    void currencyPickerListsTheStoredCurrencies() {
        String page = render(new CurrencyServlet(), "GET", "ACurrency", "0", "ACurrencyName", "Cur");
        assertTrue(page.contains("name=\"Cur\""), page);
        // ACurrency "0" marks the stored currency whose value is 0 as selected, and its dollar
        // symbol comes out escaped as &#36;.
        assertTrue(page.contains("valuesymbol=\"&#36;\"   valuename=\"USD\" valueword=\"Dollars\" value=\"0\"  selected >USDDollars</option>"), page);
    }

    @Test
    void imagePickerListsAndDeletesStoredImages(@TempDir Path res) throws Exception {
        ac.appProperties.setProperty("ClientResPath", res.toString());
        // The Cakes subfolder must be listed as a folder span, while the files are listed as
        // images.
        Files.createDirectories(res.resolve("products/Cakes"));
        Files.writeString(res.resolve("products/cake.png"), "PNG");
        // An apostrophe in the name checks both the escaping in search results and deletion by the
        // raw name.
        Files.writeString(res.resolve("products/Bob's cake.png"), "PNG");
        login("507");
        String page = render(new ImagePickerServlet(), "GET", "rpMode", "1");
        // Files stored under products/ are served from the /res/img/items path.
        assertTrue(page.contains("<img src='/res/img/items/cake.png'"), page);
        assertTrue(page.contains("<span class='tsp'>Cakes</span>"), page);

        page = render(new ImagePickerServlet(), "GET", "rpMode", "1", "NameSearch", "Bob's");
        assertTrue(page.contains("<span class='tsp' >Bob&#39;s cake.png</span >"), page);
        render(new ImagePickerServlet(), "POST", "rpMode", "1", "imagetodelete", "Bob's cake.png");
        assertFalse(Files.exists(res.resolve("products/Bob's cake.png")));

        page = render(new ImagePickerServlet(), "POST", "rpMode", "1", "imagetodelete", "cake.png");
        // The POST response lists images again, so once the last file is gone no cake.png appears
        // (the Cakes folder name does not match).
        assertFalse(page.contains("cake.png"), page);
        assertFalse(Files.exists(res.resolve("products/cake.png")));
    }

    private static String filter(MockHttpServletRequest rq, boolean passes) throws Exception {
        MockHttpServletResponse rs = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        new SpamFilter().doFilter(rq, rs, chain);
        // MockFilterChain only records a request when the filter passes it on, so a non-null
        // request means the client got through.
        assertEquals(passes, chain.getRequest() != null);
        // A request that passes has an empty body, so the result is just "200".
        return (rs.getStatus() + " " + rs.getContentAsString()).trim();
    }

    private static MockHttpServletRequest client(String ip, String agent) {
        MockHttpServletRequest rq = new MockHttpServletRequest("GET", "/home.jsp");
        rq.setRemoteAddr(ip);
        rq.addHeader("User-Agent", agent);
        return rq;
    }

    @Test
    void spamFilterStopsBotsSpammersAndBruteForcers() throws Exception {
        SpamFilter f = new SpamFilter();
        // The filter is set up without a config, and destroy runs in finally even when an
        // assertion fails.
        f.init(null);
        try {
            assertEquals("200", filter(client("10.0.0.1", UA), true));
            assertEquals("403 Please Bots are not allowed here", filter(client("10.0.0.1", "Mozilla/5.0 (compatible; AhrefsBot/7.0)"), false));
            // The same address passes with another agent, so the bot block depends on the
            // User-Agent and not on the IP.
            assertEquals("200", filter(client("10.0.0.1", "Mozilla/5.0 (compatible; Googlebot/2.1)"), true));

            SpamFilter.recordSpam(client("10.0.0.2", UA), "honeypot");
            assertEquals("403 Please upgrade your browser to a recent version", filter(client("10.0.0.2", UA), false));

            // A brute-force block answers 200 with a message but still stops the chain.
            SpamFilter.recordBruteForce(client("10.0.0.3", UA));
            assertEquals("200 Blocked due to multiple failed login attempts. You may try again in 10 minutes time",
                    filter(client("10.0.0.3", UA), false));
            // An unrelated address still passes, so each block covers only the address that was
            // recorded.
            assertEquals("200", filter(client("10.0.0.4", UA), true));
        } finally {
            f.destroy();
        }
    }
}
