/*
 * Drives the small utility servlets through PageHarness's login and render helpers, one test per
 * servlet, and checks each answer against rows written into the test database or files written
 * under the JUnit temporary folder. Each test sets the configuration it needs on ac.appProperties
 * or on fields of ac before it renders, since the servlets read those values while handling the
 * request. Database rows are deleted before they are inserted, so a rerun does not trip over rows
 * left by an earlier run.
 */
package app.web;

import app.PageHarness;
import app.web2.AppHelper;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class UtilityPagesTest extends PageHarness {
    @TempDir
    Path res;

    /**
     * Writes text to a path relative to the temporary folder, creating any missing parent folders
     * first; Files.writeString replaces a file that already exists.
     */
    private void file(String path, String text) throws Exception {
        Files.createDirectories(res.resolve(path).getParent());
        Files.writeString(res.resolve(path), text);
    }

    @Test
    void printFrameWrapsTheGivenPage() {
        login("507");
        // The expected id is the url with '?' and '=' turned into underscores and one more
        // underscore at each end: Invoice_Print?ID=5 becomes _Invoice_Print_ID_5_, and the same id
        // is passed back to the framed page as hookid.
        String page = render(new PrintFrameServlet(), "GET", "url", "Invoice_Print?ID=5", "css", "height:300px");
        assertTrue(page.contains("<div id=\"_Invoice_Print_ID_5_\" class=\"myIframe\" style='height:300px'"), page);
        assertTrue(page.contains("src=\"Invoice_Print?ID=5&hookid=_Invoice_Print_ID_5_\""), page);
    }

    @Test
    void downloadAndItemImageServeStoredFiles() throws Exception {
        // Both DownloadServlet and ItemImageServlet look up their files under this folder, so it
        // has to be set before either renders.
        ac.appProperties.setProperty("ClientResPath", res.toString());
        file("ClientRes/report.csv", "a,b\n1,2\n");
        file("products/cake.png", "PNGDATA");
        file("products/bakery/bun.png", "BUNDATA");
        login("507");
        // The ID starts with ../ yet still reaches the file written at ClientRes/report.csv.
        assertEquals("a,b\n1,2\n", render(new DownloadServlet(), "GET", "ID", "../ClientRes/report.csv"));
        render(new DownloadServlet(), "GET", "ID", "missing.csv");
        // response belongs to the harness and holds the last render's response, so the status read
        // here is the one for the missing file.
        assertEquals(404, response.getStatus());

        MockHttpServletRequest rq = request("GET");
        rq.setPathInfo("/cake.png");
        assertEquals("PNGDATA", render(new ItemImageServlet(), rq));
        rq = request("GET");
        rq.setPathInfo("/bakery|bun.png"); // a picker folder's image, as ImagePickerPopJS hands it out
        assertEquals("BUNDATA", render(new ItemImageServlet(), rq));
        rq = request("GET");
        rq.setPathInfo("/report.csv"); // not among the products: taken from the client resources
        assertEquals("a,b\n1,2\n", render(new ItemImageServlet(), rq));
    }

    @Test
    void printPdfConvertsThePostedPage() throws Exception {
        ac.webappPath = Path.of("src/main/webapp").toAbsolutePath() + "/"; // the web root jetty:run deploys, with its tmp/
        login("33");
        String pdf = render(new PrintPdfServlet(), "POST", "html", "<p>Sales today</p>", "title", "report");
        assertTrue(pdf.startsWith("%PDF"), pdf);
        // Files.list keeps the folder open until its stream is closed, hence the
        // try-with-resources.
        try (var left = Files.list(Path.of(ac.webappPath, "tmp"))) {
            assertEquals(1, left.count()); // the PDF is gone, the folder's placeholder stays
        }
    }

    @Test
    void languageScriptListsTheUsersTranslations() {
        db.executeUpdate("delete from `lang` where `hashcode` in (9101,9102,9103)");
        // Three rows cover the cases checked below: 9101 has a French text, 9102 has an empty one
        // and 9103 is flagged for_js=0.
        db.executeUpdate("insert into `lang` (`hashcode`,`en`,`fr`,`for_js`) values (9101,'Save','Enregistrer',1),"
                + "(9102,'Cancel','',1),(9103,'Server only','Serveur',0)");
        ac.language = "fr";
        JSONObject js = new JSONObject(render(new LangJsServlet(), "GET"));
        assertEquals("Enregistrer", js.getString("9101"));
        // An empty French text gives the English one back.
        assertEquals("Cancel", js.getString("9102"));
        // A row flagged for_js=0 is left out of the script altogether.
        assertFalse(js.has("9103"));
    }

    @Test
    void pingAnswersWithTheTokenOnlyWhileTheSessionLives() {
        login("507");
        assertEquals(ac.csrfTokenName + "=" + ac.csrfTokenValue, render(new PingServerServlet(), "GET"));
        // Deleting the user's session row ends the session, after which the ping answers 1 instead
        // of the token pair.
        db.executeUpdate("delete from `session` where `UID`=" + UID);
        assertEquals("1", render(new PingServerServlet(), "GET"));
    }

    @Test
    void insecureRequestPagePingsThePingPage() throws Exception {
        ac.appProperties.setProperty("sslport", "8443");
        // init takes the configuration from the context attribute "config", so it is put there
        // before init runs.
        context.setAttribute("config", ac.appProperties);
        InsecureRequestErrorServlet page = new InsecureRequestErrorServlet();
        page.init(new MockServletConfig(context));
        MockHttpServletResponse rs = new MockHttpServletResponse();
        page.handleRequest(request("GET"), rs);
        assertTrue(rs.getContentAsString().contains("xhttp.open('GET', 'https://localhost:8443/pingserver?t='"), rs.getContentAsString());
    }

    @Test
    void versionComesFromTheConfiguration() {
        ac.appProperties.setProperty("version", "3.2");
        ac.appProperties.setProperty("build", "117");
        // The answer is 1, a colon, then version and build joined by a dot: 3.2 and 117 give
        // 1:3.2.117.
        assertEquals("1:3.2.117", render(new AppVersionServlet(), "GET"));
    }

    @Test
    void nameExistsCheckFindsTheProduct() {
        db.executeUpdate("delete from `products` where `Name`='Blue Pen' or `Barcode`='5012345678900'");
        db.executeUpdate("insert into `products` set `Name`='Blue Pen',`Barcode`='5012345678900'");
        String id = value("select `ID` from `products` where `Name`='Blue Pen'");
        login("507");
        // e=1 checks names and e=4 checks barcodes; the spaces around " Blue Pen " are ignored in
        // the match.
        assertTrue(render(new CheckEntityNameExistsServlet(), "GET", "e", "1", "n", " Blue Pen ").contains("specified name above. ID: " + id));
        assertTrue(render(new CheckEntityNameExistsServlet(), "GET", "e", "4", "n", "5012345678900").contains("specified barcode above. ID: " + id));
        // A name that no product has gives an empty answer.
        assertEquals("", render(new CheckEntityNameExistsServlet(), "GET", "e", "1", "n", "Red Pen"));
    }

    @Test
    void gpsPositionIsStoredAsALocation() {
        // Coordinates are kept as degrees times 10000 (6.5244 is stored as 65244), so this range
        // clears any row left by an earlier run of the same position.
        db.executeUpdate("delete from `erprev_geoloc`.`location` where `lat` between 65230 and 65260 and `lon` between 33780 and 33800");
        login("507");
        // isWeb is static, so it is set back in finally to keep it from leaking into other tests.
        AppHelper.isWeb = true;
        JSONObject js;
        try {
            js = new JSONObject(render(new GpsLocationServlet(), "POST", "ll", "6.5244,3.3792", "address", "12 Allen Ave,Ikeja,Lagos,Nigeria"));
        } finally {
            AppHelper.isWeb = false;
        }
        assertEquals(value("select `id` from `erprev_geoloc`.`location` where `lat`=65244 and `lon`=33792 and `area`='Ikeja'"), js.getString("geoid"));
        assertEquals("12 Allen Ave,Ikeja,Lagos,Nigeria", js.getString("address"));
    }
}
