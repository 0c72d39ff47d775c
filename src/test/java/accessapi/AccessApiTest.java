/*
 * Exercises the access-API pages and the API servlet against the test database. It covers key
 * creation and listing, the usage log's filters and XML output, how call parameters are parsed,
 * and HTTP calls refused before they are logged. Keys and hits are mostly seeded straight into
 * api_access and api_hits; key 7 is written with replace so reruns keep one row. A second user
 * made with addUser owns the keys, and when made the current user, gets empty management pages and
 * cannot change a key.
 */
package accessapi;

import app.PageHarness;
import app.web2.AppHelper;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.FileWriter;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.TreeMap;
import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.jupiter.api.Assertions.*;

class AccessApiTest extends PageHarness {

    @Test
    void keysAreCreatedForAnotherUserAndListed() {
        db.executeUpdate("delete from `api_access`");
        addUser(2);
        login();
        // A key for the logged-in user's own uid 1 is refused with a message. Keys for user 2 are
        // then made, one with status 1 and one with status 0.
        String refused = render(new EditAccessApiServlet(), "POST", "rpMode", "5", "ID", "0", "Status", "1", "uid", "1", "desc", "Own", "api_key", "k0", "api_secret", "s0");
        assertTrue(refused.contains("cannnot be used"), refused);
        render(new EditAccessApiServlet(), "POST", "rpMode", "5", "ID", "0", "Status", "1", "uid", "2", "desc", "Shop app", "api_key", "key-one", "api_secret", "secret-one");
        render(new EditAccessApiServlet(), "POST", "rpMode", "5", "ID", "0", "Status", "0", "uid", "2", "desc", "Till", "api_key", "key-two", "api_secret", "secret-two");
        assertEquals("2", value("select count(*) from `api_access`"));
        // The key is stored as posted, but the secret is stored as sha1 of what was posted.
        assertEquals("1", value("select count(*) from `api_access` where `api_key`='key-one' and `api_secret`=sha1('secret-one') and `uid`=2 and `status`=1"));
        String list = render(new ManageAccessApiServlet(), "GET");
        assertTrue(list.contains("key-one") && list.contains("Shop app") && list.contains("key-two"), list);
        // The form for a new key (ID 0) must offer the secret field.
        String form = render(new EditAccessApiServlet(), "GET", "ID", "0");
        assertTrue(form.contains("api_secret"), form);
    }

    @Test
    void onlyTheFirstUserManagesKeysAndReadsTheLog() {
        db.executeUpdate("delete from `api_hits`");
        db.executeUpdate("replace into `api_access` set `id`=7,`uid`=2,`status`=1,`desc`='Shop app',`api_key`='k7',`api_secret`=sha1('s7')");
        db.executeUpdate("insert into `api_hits` set `apiaccess_id`=7,`hittime`=UTC_TIMESTAMP(),`service`='view-products',`rpmode`='json',`agent`='shopapp',`IP`='10.0.0.5',`payload`='{}',`response`='{\"status\":\"1\"}'");
        db.executeUpdate("insert into `api_hits` set `apiaccess_id`=7,`hittime`=UTC_TIMESTAMP(),`service`='view-customers',`rpmode`='xml',`agent`='shopapp',`IP`='10.0.0.5',`payload`='{}',`response`='<reply/>'");
        addUser(2);
        login();
        // The filter "products" is matched against part of the service name, so view-products is
        // listed and view-customers is not.
        String log = render(new AccessApiUsageLogServlet(), "GET", "rpMode", "1", "service", "products");
        assertTrue(log.contains("view-products") && !log.contains("view-customers"), log);

        // ac and the session row are both switched to user 2, so the next pages run as that user.
        // Both pages then render nothing, and the edit of key 7 leaves its description as it was.
        AppHelper.loadUserAccount(db, ac, 2);
        db.executeUpdate("update `session` set `UID`=2 where `SessionID`='" + session.getId() + "'");
        assertEquals("", render(new AccessApiUsageLogServlet(), "GET", "rpMode", "1"));
        assertEquals("", render(new ManageAccessApiServlet(), "GET"));
        render(new EditAccessApiServlet(), "POST", "rpMode", "5", "ID", "7", "Status", "0", "uid", "2", "desc", "Changed");
        assertEquals("Shop app", value("select `desc` from `api_access` where `id`=7"));
    }

    @Test
    void aSearchWithAnApostropheFindsItsHit() {
        db.executeUpdate("delete from `api_hits`");
        db.executeUpdate("replace into `api_access` set `id`=7,`uid`=2,`status`=1,`desc`='Shop app',`api_key`='k7',`api_secret`=sha1('s7')");
        // The agent value holds an apostrophe, stored through a doubled quote in the SQL literal.
        db.executeUpdate("insert into `api_hits` set `apiaccess_id`=7,`hittime`=UTC_TIMESTAMP(),`service`='view-products',`rpmode`='json',`agent`='O''Neil shop',`IP`='10.0.0.5',`payload`='{}',`response`='{}'");
        db.executeUpdate("insert into `api_hits` set `apiaccess_id`=7,`hittime`=UTC_TIMESTAMP(),`service`='view-customers',`rpmode`='json',`agent`='shopapp',`IP`='10.0.0.5',`payload`='{}',`response`='{}'");
        login();
        // A search on the part of the agent up to and including the apostrophe must find only that
        // hit.
        String log = render(new AccessApiUsageLogServlet(), "GET", "rpMode", "1", "agent", "O'Neil");
        assertTrue(log.contains("view-products") && !log.contains("view-customers"), log);
    }

    @Test
    void theLogAsXmlGivesBackTheLoggedAnswer() throws Exception {
        db.executeUpdate("delete from `api_hits`");
        db.executeUpdate("replace into `api_access` set `id`=7,`uid`=2,`status`=1,`desc`='Shop app',`api_key`='k7',`api_secret`=sha1('s7')");
        db.executeUpdate("insert into `api_hits` set `apiaccess_id`=7,`hittime`=UTC_TIMESTAMP(),`service`='view-products',`rpmode`='json',`agent`='shopapp',`IP`='10.0.0.5',`payload`='{}',`response`='{\"status\":\"1\"}'");
        login();
        String xml = render(new AccessApiUsageLogServlet(), "GET", "rpMode", "2");
        // The first Result element's response attribute must carry the logged JSON unchanged.
        Element hit = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getElementsByTagName("Result").item(0);
        assertEquals("{\"status\":\"1\"}", hit.getAttribute("response"));
    }

    @Test
    void callParametersMayBeNumbersAndTruthValues() {
        // Numbers and truth values come back as their string forms, and a null parameter is left
        // out of the map.
        TreeMap<String, String[]> given = new ApiServlet().parseParameters(new JSONObject("{\"parameters\":{\"ID\":12,\"Supplied\":true,\"Notes\":null,\"Name\":\"Ada\"}}"));
        assertEquals("12 true Ada", given.get("ID")[0] + " " + given.get("Supplied")[0] + " " + given.get("Name")[0]);
        assertFalse(given.containsKey("Notes"));
    }

    /** An access-API call over HTTP as a client makes it (Basic key:secret); its answer. */
    private String call(ApiServlet api, String credentials) throws Exception {
        MockHttpServletRequest rq = new MockHttpServletRequest(context, "GET", "/api/v1/dept-view/json");
        // The mock request does not derive the path info from the URI, so it is set to match.
        rq.setPathInfo("/v1/dept-view/json");
        // With null credentials no header is sent, which exercises the missing-authentication
        // answer.
        if (credentials != null) rq.addHeader("authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
        MockHttpServletResponse rs = new MockHttpServletResponse();
        api.handleRequest(rq, rs);
        return rs.getContentAsString();
    }

    @Test
    void callsMeetTheSubscriptionCheckAndAreRefused(@TempDir Path dir) throws Exception {
        // Saved so the finally block can point AppHelper back at the usual properties.
        String source = AppHelper.propertiesSource;
        db.executeUpdate("replace into `erprev_posrev`.`servers` set `ServerID`='srv1',`Status`=1");
        db.executeUpdate("replace into `erprev_posrev`.`accessurl` set `URL`='localhost',`ClientID`=78,`AppID`=1");
        // The subscription rows for server srv1: localhost maps to client 78, which is not free
        // and whose licence expired 2020-01-01.
        db.executeUpdate("replace into `erprev_posrev`.`clients2` set `ID`=78,`CompanyName`='Acme',`Enabled`=1,`IsFree`=0,`LicenseExpires`='2020-01-01',`DB_NAME`='erprev_test'");
        try {
            // The test configuration with serverid srv1 is written to a temporary file, which
            // AppHelper.propertiesSource then names for the servlet set up below.
            Properties config = testProperties();
            config.setProperty("serverid", "srv1");
            try (FileWriter out = new FileWriter(dir.resolve("config.prop").toFile())) {
                config.store(out, null);
            }
            AppHelper.propertiesSource = dir.resolve("config.prop").toString();
            addUser(2);
            login();
            render(new EditAccessApiServlet(), "POST", "rpMode", "5", "ID", "0", "Status", "1", "uid", "2", "desc", "Shop app", "api_key", "key-call", "api_secret", "secret-call");
            // Hit count before the calls. Both refused calls must leave it unchanged, so neither
            // is logged.
            String hits = value("select count(*) from `api_hits`");
            ApiServlet api = new ApiServlet();
            api.init(new MockServletConfig(context));
            assertTrue(call(api, null).contains("authentication information not provided"));
            // A valid key and secret still get past authentication only to meet the expired
            // subscription.
            assertTrue(call(api, "key-call:secret-call").contains("subscription to use this online-software has expired"));
            assertEquals(hits, value("select count(*) from `api_hits`"));
        } finally {
            AppHelper.propertiesSource = source;
            db.executeUpdate("delete from `erprev_posrev`.`clients2` where `ID`=78");
            db.executeUpdate("delete from `erprev_posrev`.`accessurl` where `ClientID`=78");
            db.executeUpdate("delete from `erprev_posrev`.`servers` where `ServerID`='srv1'");
        }
    }
}
