/*
 * Runnable that hands a recipient and body to HtmlPageBase.sendSmsBackground under the given
 * settings. There is no try block, so any unchecked exception reaches the thread running it.
 */
package app.web2;

import app.session.SessionSettings;

final class MailNotifyTask  implements Runnable {

        final SessionSettings config;
        final String to;
        final String body;

        MailNotifyTask(SessionSettings config, String to, String body) {
            this.config = config;
            this.to = to;
            this.body = body;
        }

        @Override
        public void run() {
            HtmlPageBase.sendSmsBackground(this.config, this.to, this.body);
        }

    }
