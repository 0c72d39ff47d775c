/*
 * Background job that runs AppHelper.dispatchNotification with its stored arguments, then releases
 * the database connection it was given. Anything thrown, cleanup included, is printed to standard
 * output instead of reaching the thread running the job.
 */
package app.web2;

import app.db.DbConnector;
import app.session.SessionSettings;

final class SendJob implements Runnable {

    final SessionSettings context;
    final DbConnector connection;
    final int attempts;
    final int timeout;
    final String to;
    final String cc;
    final String bcc;
    final String from;
    final boolean debug;

    SendJob(SessionSettings context, DbConnector connection, int attempts, int timeout, String to, String cc, String bcc, String from, boolean debug)  {
        this.context = context;
        this.connection = connection;
        this.attempts = attempts;
        this.timeout = timeout;
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.from = from;
        this.debug = debug;
    }

    @Override
    public void run() {

        try {
            // The connection is disconnected and closed whether or not dispatch returns normally.
            try {
                AppHelper.dispatchNotification(context, connection, attempts, timeout, to, cc, bcc, from, debug);
            } finally {
                try {
                    connection.disconnect();
                } finally {
                    // The inner finally makes closeConnection run even when disconnect throws. An
                    // exception from cleanup replaces one from dispatch before it reaches the
                    // catch below.
                    connection.closeConnection();
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

    }

}
