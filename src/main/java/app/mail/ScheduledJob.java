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
    final int pageMode;
    final String subject;
    final ArrayList outputLog;
    final MailMergeServlet scheduler;

    ScheduledJob(MailMergeServlet scheduler, ArrayList items, DbConnector database, SessionSettings session, int pageMode, String subject, ArrayList outputLog) {

        this.scheduler = scheduler;
        this.items = items;
        this.database = database;
        this.session = session;
        this.pageMode = pageMode;
        this.subject = subject;
        this.outputLog = outputLog;

    }

    @Override
    public void run() {

        int i = 0;

        for (int sz = items.size(); i < sz; i++) {
            try {
                RowValues rs = (RowValues) items.get(i);
                System.out.println("background job:" + rs.first + rs.second);
                WebUtils.sendMailCore(this.database, this.session, this.pageMode, rs.first, subject,
                        rs.second, this.outputLog, true, false, this.session.getMailProvider(), null);
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }
    }
}
