/*
 * Posts the login form to LoginExecServlet and checks the redirect script, the user ID on the
 * account object and the rows in the session table. The tests cover logout, a wrong password, and
 * the captcha required once failures have piled up.
 */
package app.session;

import app.PageHarness;
import app.web.CaptchaServlet;
import nl.captcha.Captcha;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.jupiter.api.Assertions.*;

class LoginTest extends PageHarness {
    /** The form's fields as the login page posts them (login.js sends sha1 of the typed password). */
    private String loginWith(String password, String... more) {
        String[] base = {"Cpage", "", "ID", "" + UID, "Password", DigestUtils.sha1Hex(password), "bid", "-1700000000000"};
        // The fixed fields come first and the caller's name-value pairs are appended, so a test
        // can add CAPTCHA.
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return render(new LoginExecServlet(), "POST", all);
    }

    private String sessions() {
        // Counts the user's session rows: 1 after a login, 0 after a logout or a refusal.
        return value("select count(*) from `session` where `UID`=" + UID);
    }

    @Test
    void rightPasswordLogsInAndLogoutEndsTheSession() {
        String page = loginWith(PASSWORD);
        assertTrue(page.contains("window.location=\"home.jsp\""), page);
        assertEquals(UID, ac.getUserId());
        assertEquals("1", sessions());

        render(new LogoutServlet(), "GET");
        assertEquals("0", sessions());
        // The session's user object must report logged out as well, not only lose its table row.
        assertFalse(((SessionSettings) session.getAttribute("user")).isLoggedIn());
    }

    @Test
    void wrongPasswordIsRefused() {
        String page = loginWith("not-the-password");
        assertTrue(page.contains("login.jsp?dt=1&_rl=1"), page);
        assertTrue(ac.getScriptBuffer().contains("Given ID is unknown or password is invalid"));
        assertEquals("0", sessions());
    }

    @Test
    void afterThreeFailuresTheCaptchaIsRequired() throws Exception {
        session.setAttribute("loginrepeated", 3);
        MockHttpServletResponse image = new MockHttpServletResponse();
        new CaptchaServlet().doGet(request("GET"), image);
        byte[] png = image.getContentAsByteArray();
        // Every PNG file opens with 0x89 followed by "PNG", so the servlet answered with an image.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
        // Rendering the image left the captcha in the session, and keeping it supplies the right
        // answer for the second try.
        Captcha captcha = (Captcha) session.getAttribute("simpleCaptcha");

        loginWith(PASSWORD, "CAPTCHA", "wrong!");
        assertTrue(ac.getScriptBuffer().contains("Wrong security code"));
        assertEquals("0", sessions());

        // Both attributes are put back so the second try meets the same captcha and failure count
        // as the first.
        session.setAttribute("loginrepeated", 3);
        session.setAttribute("simpleCaptcha", captcha);
        String page = loginWith(PASSWORD, "CAPTCHA", captcha.getAnswer());
        assertTrue(page.contains("home.jsp"), page);
        assertEquals("1", sessions());
    }
}
