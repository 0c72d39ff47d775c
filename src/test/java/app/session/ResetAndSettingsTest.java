/*
 * Exercises the admin password reset, the user settings page and two message helpers through the
 * shared page harness. The reset test sets the organisation's contact details and session captcha,
 * then drives ResetPasswordServlet through a "proceed" step that issues ac.verificationCode and
 * "verify" steps that check a posted code. Throughout, it checks the stored password hash in
 * users_pw. The settings test saves a form and then reads both the users_cust row and the
 * re-rendered form. The last two tests fill the output and script buffers of a fresh context and
 * check what the helpers write.
 */
package app.session;

import app.PageHarness;
import app.web2.AppHelper;
import nl.captcha.Captcha;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ResetAndSettingsTest extends PageHarness {
    /** What the signature pad hands the form. */
    private static final String SIGNATURE = "<svg xmlns=\"http://www.w3.org/2000/svg\"><path d=\"M10 10 L40 40\"/></svg>";

    @Test
    void adminResetsHisPasswordWithTheMailedCode() {
        // The posted contact email, mobile and name are checked against these three properties.
        ac.appProperties.setProperty("OrgEmail", "owner@example.com");
        ac.appProperties.setProperty("OrgMobileNumber", "08031234567");
        ac.appProperties.setProperty("OrgContactName", "Tess Tester");
        login();
        Captcha captcha = new Captcha.Builder(200, 50).addText().build();
        session.setAttribute("simpleCaptcha", captcha);
        // The reset runs only in web mode here; the finally block sets it back to false whatever
        // the assertions do.
        AppHelper.isWeb = true;
        try {
            render(new ResetPasswordServlet(), "POST", "proceed", "1", "CAPTCHA", captcha.getAnswer(),
                    "contactemail", "owner@example.com", "contactmobile", "08031234567", "contactname", "Tess Tester");
            // Holds the code issued by the first proceed step so that it can be tried after the
            // wrong guesses.
            int voided = ac.verificationCode;
            for (int i = 1; i <= 3; i++) {
                // Posts three wrong codes: the issued code plus 1, 2 and 3.
                render(new ResetPasswordServlet(), "POST", "verify", "1", "code", "" + (voided + i));
            }
            String late = render(new ResetPasswordServlet(), "POST", "verify", "1", "code", "" + voided);
            assertTrue(late.contains("Given token code is invalid"), late); // void after three wrong codes

            // The captcha is put back into the session before the second proceed step, so that
            // step does not depend on what the first left there.
            session.setAttribute("simpleCaptcha", captcha);
            // The email is typed in upper case here and is still accepted, so the email match
            // ignores case.
            String verify = render(new ResetPasswordServlet(), "POST", "proceed", "1", "CAPTCHA", captcha.getAnswer(),
                    "contactemail", "OWNER@example.com", "contactmobile", "08031234567", "contactname", "Tess Tester");
            assertTrue(verify.contains("Password Reset Verification"), verify);
            int code = ac.verificationCode;
            // A code above 0 shows that the second proceed step issued a code.
            assertTrue(code > 0);

            String wrong = render(new ResetPasswordServlet(), "POST", "verify", "1", "code", "" + (code + 1));
            assertTrue(wrong.contains("Given token code is invalid"), wrong);
            // After a wrong code the stored hash still matches the password the harness logs in
            // with.
            assertEquals("1", value("select `Password`=sha2(concat(sha1(sha1('" + PASSWORD + "')),`Sa`),256) from `users_pw` where `UID`=1"));

            String done = render(new ResetPasswordServlet(), "POST", "verify", "1", "code", "" + code);
            // The right code sets the password to "admin" and says so on the page.
            assertTrue(done.contains("Password is now set to <em><b>admin</b></em>"), done);
        } finally {
            AppHelper.isWeb = false;
        }
        // what LoginExecServlet compares: sha2(sha1(posted sha1) + Sa)
        assertEquals("1", value("select `Password`=sha2(concat(sha1(sha1('admin')),`Sa`),256) from `users_pw` where `UID`=1"));
    }

    @Test
    void savedSettingsAreStoredAndShown() {
        login("507");
        // Starts from skin-blue so that saving skin-green is a visible change.
        db.executeUpdate("update `users_cust` set `UITheme`='skin-blue' where `ID`=" + UID);
        // the fields the form always posts, then the changed ones
        String saved = render(new UserSettingsEditServlet(), "POST", "rpMode", "4", "AutoLoad", "", "UserPrintLayout", "-1",
                "UserPrintLayout2", "-1", "UserPrintLayout3", "-1", "UserPrintLayout4", "-1", "UserPrintLayout5", "-1",
                "AutoPrintAfterTransactions", "0", "UITheme", "skin-green", "NotificationTone", "3", "NotificationAllowed", "1",
                "NotificationItems[]", "7", "Signature", SIGNATURE);
        assertTrue(saved.contains("User Settings Saved"), saved);
        // The four columns are read back joined by "|" in one row.
        assertEquals("skin-green|3|1|7", value("select concat_ws('|',`UITheme`,`NotificationTone`,`NotificationAllowed`,`NotificationItems`)"
                + " from `users_cust` where `ID`=" + UID));
        // The one posted notification item, 7, becomes one subscription row.
        assertEquals("7", value("select group_concat(`EventID`) from `notifiableevents_subscription` where `UserID`=" + UID));

        String form = render(new UserSettingsEditServlet(), "GET");
        assertTrue(form.contains("<option value=\"skin-green\"  selected"), form);
        // The signature SVG is stored exactly as posted.
        assertEquals(SIGNATURE, value("select `Signature` from `users_cust` where `ID`=" + UID));
        // In the re-rendered form, the signature's angle brackets and quotes are encoded inside
        // the value attribute.
        assertTrue(form.contains("name=\"Signature\" value=\"&lt;svg xmlns=&quot;http://www.w3.org/2000/svg&quot;&gt;&lt;path d=&quot;M10 10 L40 40&quot;/&gt;&lt;/svg&gt;\""), form);
    }

    @Test
    void anInfoMessageAddedInANewSessionIsShownAsWritten() {
        ac.appendOutputBuffer("Stock counted");
        StringBuilder page = new StringBuilder();
        AppHelper.appendInfoMessage(page, ac);
        // The buffered text ends the info block after its close button, as written.
        assertTrue(page.toString().endsWith("</button>Stock counted</div>"), page.toString());
    }

    @Test
    void aWarningAddedInANewSessionIsRepliedAsWritten() {
        ac.appendScriptBuffer("Till closed");
        StringBuilder reply = new StringBuilder();
        AppHelper.appendReply(reply, ac, null);
        // Text from the script buffer is replied in an error attribute.
        assertTrue(reply.toString().contains(" error=\"Till closed\""), reply.toString());
    }
}
