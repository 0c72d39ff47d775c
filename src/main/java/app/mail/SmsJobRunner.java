/*
 * Sends a batch of prepared rows as SMS messages on whatever thread runs it, using the session
 * settings captured at construction. Each job is cast to RowValues and its first and second fields
 * are passed to AppHelper.sendSms with the SMSSender setting; the owner servlet is stored but not
 * used here.
 */
package app.mail;

import app.error.RowValues;
import app.session.SessionSettings;
import app.web2.AppHelper;

import java.util.ArrayList;

class SmsJobRunner implements Runnable {

    final SessionSettings settings;
    final ArrayList jobs;
    final UserSmsMergedServlet owner;

    SmsJobRunner(UserSmsMergedServlet owner, SessionSettings settings, ArrayList jobs) {
        this.owner = owner;
        this.settings = settings;
        this.jobs = jobs;
    }

    @Override
    public void run() {
        int smsSendingEnabled = settings.getSmsEnabled() == 1 ? 1 : 0;
        int numberOfRecords = jobs.size();
        for (int j = 0; j < numberOfRecords; j++) {
            // Each row has its own try, so a failed cast or send is printed and the loop goes on;
            // when sending is disabled or a field is null, the row is only printed.
            try {
                RowValues row = (RowValues) jobs.get(j);
                System.out.println("background job:" + row.first + row.second);
                if (smsSendingEnabled != 0 && row.first != null && row.second != null) {
                    AppHelper.sendSms(settings, row.first, settings.getSettingString("SMSSender"), row.second);
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }
}
