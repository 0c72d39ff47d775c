// Stand-in for the two-factor library's QR helper (package googleauth): hands on to com.warrenstrange:googleauth.
// The page puts the result into a query string for its own QR frame, so the otpauth URI comes back URL-encoded.
package googleauth;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class GoogleAuthenticatorQRGenerator {

	public static String getOtpAuthURL(String accountName, String issuer, GoogleAuthenticatorKey key) {
		String uri = com.warrenstrange.googleauth.GoogleAuthenticatorQRGenerator.getOtpAuthTotpURL(issuer, accountName, key.key);
		return URLEncoder.encode(uri, StandardCharsets.UTF_8);
	}
}
