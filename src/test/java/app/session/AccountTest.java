/*
 * Exercises a logged-in user's account pages. A password change is checked by recomputing the
 * stored hash in SQL. Two-factor setup and the later login check use codes computed from the
 * secret the form itself hands out. The last test reads the session's failure counter after
 * repeated wrong codes sent with resend requests.
 */
package app.session;

import app.PageHarness;
import googleauth.GoogleAuthenticator;
import org.junit.jupiter.api.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

class AccountTest extends PageHarness {
    private static final String NEW_PASSWORD = "N3w-Pass!word";

    private String storedHashMatches(String password) {
        // Returns "1" when sha2 of sha1(sha1(password)) joined with the row's salt Sa equals the
        // stored Password, and "0" otherwise.
        return value("select `Password`=sha2(concat(sha1(sha1('" + password + "')),`Sa`),256) from `users_pw` where `UID`=" + UID);
    }

    @Test
    void changingThePasswordStoresTheNewHash() {
        login();
        String page = render(new PasswordChangeServlet(), "POST", "rpMode", "4", "OPassword", PASSWORD, "NPassword", NEW_PASSWORD);
        assertTrue(page.contains("Password changed"), page);
        assertEquals("1", storedHashMatches(NEW_PASSWORD));
        // The old password no longer matching shows that the hash was replaced.
        assertEquals("0", storedHashMatches(PASSWORD));
    }

    @Test
    void wrongOldPasswordChangesNothing() {
        login();
        String page = render(new PasswordChangeServlet(), "POST", "rpMode", "4", "OPassword", "guess", "NPassword", NEW_PASSWORD);
        assertTrue(page.contains("Change Denied"), page);
        assertEquals("1", storedHashMatches(PASSWORD));
    }

    @Test
    void twoFactorSetupThenCheck() {
        login();
        String form = render(new TwoFactorConfigServlet(), "GET");
        // The capture is the base32 secret from the hidden twofa_token field; A-Z and 2-7 are the
        // base32 alphabet.
        Matcher m = Pattern.compile("name=\"twofa_token\" value=\"([A-Z2-7]+)\"").matcher(form);
        assertTrue(m.find(), form);
        String secret = m.group(1);
        GoogleAuthenticator auth = new GoogleAuthenticator();

        String wrong = render(new TwoFactorConfigServlet(), "POST", "rpMode", "5", "twofa", "3",
                "twofa_token", secret, "test_token", "" + (auth.getTotpPassword(secret) + 1) % 1000000);
        assertTrue(wrong.contains("Could not validate the given token code"), wrong);
        assertEquals("0", value("select `twofa` from `users_pw` where `UID`=" + UID));

        String saved = render(new TwoFactorConfigServlet(), "POST", "rpMode", "5", "twofa", "3",
                "twofa_token", secret, "test_token", "" + auth.getTotpPassword(secret));
        assertTrue(saved.contains("changed to Authentication-Apps"), saved);
        assertEquals("3", value("select `twofa` from `users_pw` where `UID`=" + UID));
        // The secret taken from the form is the one saved, so the login checks below can compute
        // codes from it.
        assertEquals(secret, value("select `twofa_token` from `users_pw` where `UID`=" + UID));

        String refused = render(new TwoFactorServlet(), "POST", "proceed", "1", "tokencode", "" + (auth.getTotpPassword(secret) + 1) % 1000000);
        assertTrue(refused.contains("Could not validate the given token code"), refused);
        String passed = render(new TwoFactorServlet(), "POST", "proceed", "1", "tokencode", "" + auth.getTotpPassword(secret));
        assertTrue(passed.contains("window.location=\"home.jsp\""), passed);
    }

    @Test
    void resendingTheMailedCodeKeepsTheFailedAttempts() {
        login();
        ac.twoFactorType = 4;
        String page = "";
        for (int i = 0; i < 6; i++) {
            // 1000000 lies outside the six-digit range 0 to 999999, so each of the six posts is a
            // failed attempt.
            page = render(new TwoFactorServlet(), "POST", "proceed", "1", "tokencode", "1000000", "shouldresend", "1");
        }
        // The counter reaches 6 even though every post also asked for a resend, so resending does
        // not reset it.
        assertEquals(6, session.getAttribute("twofa_repeated"));
        assertTrue(page.contains("Enter your RECOVERY PHRASE"), page);
    }
}
