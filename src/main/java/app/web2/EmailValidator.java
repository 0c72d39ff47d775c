package app.web2;

/**
 * Email address check; the rules are those of MailSender.
 */
public class EmailValidator {

	public static boolean isValidEmail(String email) {
		// Any change to MailSender's rules applies here too.
		return MailSender.isValidEmail(email);
	}
}
