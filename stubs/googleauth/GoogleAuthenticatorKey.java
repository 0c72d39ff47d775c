// Stand-in for the two-factor library's key (package googleauth): wraps com.warrenstrange:googleauth's key.
package googleauth;

public class GoogleAuthenticatorKey {

	final com.warrenstrange.googleauth.GoogleAuthenticatorKey key;

	GoogleAuthenticatorKey(com.warrenstrange.googleauth.GoogleAuthenticatorKey key) {
		this.key = key;
	}

	public String getKey() {
		return key.getKey();
	}
}
