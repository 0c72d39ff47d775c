/*
 * Background job that sends one SMS through HtmlPageBase.sendSms, reading the sender from the
 * SMSSender setting when the job runs. Failures are printed to standard output instead of thrown.
 */
package app.web2;

import app.session.SessionSettings;

final class SmsTask implements Runnable {

        final SessionSettings config;
        final String number;
        final String message;

        SmsTask(SessionSettings config, String number, String message) {
            this.config = config;
            this.number = number;
            this.message = message;
        }

        @Override
        public void run() {

            try {

                if (this.config.appDebugMode) {
                    System.out.println("SMS background job:"+number+""+message);
                }

                HtmlPageBase.sendSms(this.config, number, this.config.getSettingString("SMSSender"), this.message);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }

        }
    }
