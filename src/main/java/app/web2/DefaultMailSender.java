/*
 * Subclass of AppHelper that declares no members, so it behaves exactly like its parent.
 */
package app.web2;

public class DefaultMailSender extends AppHelper {
}
