/*
 * Runs as a Runnable that sends one e-mail per queued item: each item is a RowValues whose first
 * and second values go to sendMailCore along with the subject, send method and attachments fixed
 * in the constructor. Items are sent in list order, and a failure on one is printed and does not
 * stop the rest.
 */
package app.mail;

import app.db.DbConnector;
import app.error.RowValues;
import app.session.SessionSettings;
import app.web2.WebUtils;

import java.util.ArrayList;

class ScheduledJob implements Runnable {
    final ArrayList items;
    final DbConnector database;
    final SessionSettings session;
    final int sendUsing;
    final String subject;
    final ArrayList attachments;
    final MailMergeServlet scheduler;

    ScheduledJob(MailMergeServlet scheduler, ArrayList items, DbConnector database, SessionSettings session, int sendUsing, String subject, ArrayList attachments) {

        this.scheduler = scheduler;
        this.items = items;
        this.database = database;
        this.session = session;
        this.sendUsing = sendUsing;
        this.subject = subject;
        this.attachments = attachments;

    }

    @Override
    public void run() {

        int i = 0;

        // The list size is read once before the loop starts.
        for (int sz = items.size(); i < sz; i++) {
            // Each item has its own try, so an exception from the cast or the send only skips that
            // item.
            try {
                RowValues rs = (RowValues) items.get(i);
                // Logs both values of each item to standard output before sending.
                System.out.println("background job:" + rs.first + rs.second);
                // Every item reuses the same database connector, session and the session's mail
                // provider.
                WebUtils.sendMailCore(this.database, this.session, this.sendUsing, rs.first, subject,
                        rs.second, this.attachments, true, false, this.session.getMailProvider(), null);
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }
    }
}
