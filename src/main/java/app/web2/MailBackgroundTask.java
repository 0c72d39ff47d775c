/*
 * Background job that sends one mail through HtmlPageBase.sendMailIndexed using a database
 * connection it owns, then releases that connection. Failures are printed to standard output
 * instead of thrown, so the thread running the job never sees them.
 */
package app.web2;

import app.db.DbConnector;
import app.session.SessionSettings;

final class MailBackgroundTask implements Runnable  {

    final SessionSettings config;
    final String to;
    final String subject;
    final String body;
    final DbConnector connection;

    MailBackgroundTask(SessionSettings config, String to, String subject, String body, DbConnector connection)  {
        this.config     = config;
        this.to         = to;
        this.subject    = subject;
        this.body       = body;
        this.connection  = connection;
    }

    @Override
    public void run() {

        try {

            // In debug mode the recipient, subject and full body are printed to standard output.
            if (this.config.appDebugMode) {
                System.out.println("MAIL background job:"+to+" "+ subject +" " +  body);
            }

            // The connection is disconnected and closed in the finally block below.
            HtmlPageBase.sendMailIndexed(connection, config, 0, this.to, this.subject, this.body, null, true);
        } catch (Exception e) {
            // The exception is printed and swallowed, since run cannot throw checked exceptions;
            // the cleanup below still runs.
            e.printStackTrace(System.out);
        } finally {
            try {
                connection.disconnect();
                connection.closeConnection();
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }

    }

}
