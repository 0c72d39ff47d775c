// Stand-in for the two-factor library the session pages import as package googleauth:
// only the members app/session calls, handing the TOTP work on to com.warrenstrange:googleauth.
package googleauth;

import com.warrenstrange.googleauth.GoogleAuthenticatorConfig;

public class GoogleAuthenticator {

	private final com.warrenstrange.googleauth.GoogleAuthenticator auth = new com.warrenstrange.googleauth.GoogleAuthenticator();

	public GoogleAuthenticatorKey createCredentials() {
		return new GoogleAuthenticatorKey(auth.createCredentials());
	}

	public int getTotpPassword(String secret) {
		return auth.getTotpPassword(secret);
	}

	/** Checks a code against the secret, accepting codes from `window` time steps around now. */
	public boolean authorize_(String secret, int code, int window) {
		GoogleAuthenticatorConfig config = new GoogleAuthenticatorConfig.GoogleAuthenticatorConfigBuilder().setWindowSize(window).build();
		return new com.warrenstrange.googleauth.GoogleAuthenticator(config).authorize(secret, code);
	}
}
