/*
 * Checked exception that carries only a message for cleanup errors.
 */
package app.database.admin;

public class CleanupException extends Exception {

    public CleanupException(String message) {
        super(message);
    }

}
