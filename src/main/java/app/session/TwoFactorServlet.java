/*
 * Runs the second login step for a user whose two-factor check is pending, keeping a failure count
 * in the session attribute "twofa_repeated". For email (type 4) or SMS (type 5) it sends a
 * six-digit code when none is stored or a resend is requested. On a "proceed" post it checks an
 * authenticator-app token (type 3) or the sent code, or, after more than five failures, a recovery
 * phrase derived from the stored secret. Success records the IP address and device in users_pw,
 * clears twoFactorPending and redirects by script. Otherwise it renders the form, and the failure
 * count decides the wording, the resend link and the help shown.
 */
package app.session;

import app.db.DbConnector;
import app.error.ConnectionException;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import googleauth.GoogleAuthenticator;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import lombok.SneakyThrows;

@WebServlet(name = "User_2fa", urlPatterns = {"/User_2fa.jsp"})
public class TwoFactorServlet extends BaseServlet {
    
    public TwoFactorServlet() {
        super();
    }
    
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbhandler, SessionSettings appInfo) {
        // The pending flag is false only while checkSession runs and is set back to true
        // afterwards. It stays true until a proceed step succeeds.
        appInfo.twoFactorPending=(false);
        AppHelper.checkSession(request, response, appInfo, dbhandler, 0, false);
        appInfo.twoFactorPending=(true);
        StringBuilder output = new StringBuilder();
        int twofaCount = 0;
        HttpSession session = request.getSession(true);
        Object twofaRepeated = session.getAttribute("twofa_repeated");
        if (twofaRepeated != null) {
            twofaCount = ((Integer) twofaRepeated);
        }
        // After more than ten failures the response holds only a redirect script to logout.jsp,
        // and the counter is removed before throwServletFinished is called.
        if (twofaCount > 10) {
            AppHelper.appendString(output, "<script type=\"text/javascript\"> window.location=\"logout.jsp\"; </script>");
            session.removeAttribute("twofa_repeated");
            AppHelper.setHtmlContentType(response);
            AppHelper.writeBuilderTo(response.getWriter(), output);
            output = null;
            AppHelper.throwServletFinished();
        }
        boolean shouldResend = AppHelper.getIntParam(request, "shouldresend") == 1;
        // A code already stored is not re-sent on a plain reload. On a first send only the local
        // count goes back to 0, and the session value is overwritten only when a later failure
        // saves it.
        if ((appInfo.verificationCode == 0 || shouldResend) && (appInfo.twoFactorType == 4 || appInfo.twoFactorType == 5)) {
            appInfo.verificationCode = Integer.parseInt(AppHelper.randomDigits(6));
            if (!shouldResend) {
                twofaCount = 0;
            }
            if (appInfo.appDebugMode) {
                System.out.println("Token Code: (hidden)");
            }
            int previousMailProvider = 0;
            // On the web build with mail disabled, the mail provider is switched to 5 just for
            // this send and restored right after. previousMailProvider holds the value to restore.
            if (appInfo.twoFactorType == 4) {
                previousMailProvider = appInfo.getMailProvider();
                if (AppHelper.isWeb && (appInfo.getMailEnabled() == 0)) {
                    appInfo.setMailProvider(5);
                }
                AppHelper.sendMailLogged(dbhandler, appInfo, 0, appInfo.getEmail(), "Access Verification code", "Hello " + appInfo.getTitleAndFirstName() + ", " + "<br/>Verification code: " + "<b>" + appInfo.verificationCode + "</b>" + " <br/>for access to your " + appInfo.getCompanyName() + " account." + "<br/><br/>This code will expire in 20 minutes" + "<br/><br/>If you did not attempt to sign in to your account and yet you received this mail, please change your account password immediately.", null, false, false, null);
                if (AppHelper.isWeb) {
                    appInfo.setMailProvider(previousMailProvider);
                }
            }
            
            if (appInfo.twoFactorType == 5) {
                // The SMS text is passed through substringRange with bounds 0 and 159.
                AppHelper.sendSmsCore(appInfo, appInfo.getMobileNumber(), appInfo.getSettingString("SMSSender"), AppHelper.substringRange("Verification code: " + appInfo.verificationCode + " \nfor access to " + appInfo.getCompanyName() + "" + " This code will expire in 20 minutes", 0, 159), false, false, null);
            }
        }
        if (AppHelper.isNotBlank(AppHelper.getParam(request, "proceed"))) {
            try {
     
                // Redirect target after success; _autoloadm=1 is added when getAutoLoad is
                // non-empty.
                String next = "home.jsp";
                if (!appInfo.getAutoLoad().isEmpty()) {
                    next += "?_autoloadm=1";
                }
                boolean proceed = false;
                if ((twofaCount > 5) && AppHelper.isNotBlank(AppHelper.getParam(request, "recoverycode"))) {
                    // The expected phrase is the uppercase SHA-1 hex of the type, a space and the
                    // secret. repLen stays at 40, so ticks 4, 9, ... 39 insert eight dashes at
                    // indices 5, 10, ... 40. That gives groups of 5, then seven groups of 4, then
                    // 7 characters, 48 in all, within the textarea's maxlength of 60.
                    StringBuilder recCode = new StringBuilder(AppHelper.sha1Hex(appInfo.twoFactorType + " " + appInfo.twoFactorSecret).toUpperCase());
                    int repLen = recCode.length();
                    int tick = 4;
                    while (tick < repLen) {
                        recCode.insert(tick + 1, "-");
                        tick += 5;
                    }
                    if (!recCode.toString().equalsIgnoreCase(AppHelper.getAttrString(request, "recoverycode"))) {
                        throw new ConnectionException("Could not validate the given recovery-phrase!");
                    }
                    proceed = true;
                    // A used recovery phrase clears the type and secret held in appInfo and sends
                    // the user to User_2faConfig.jsp.
                    appInfo.twoFactorType=(0);
                    appInfo.twoFactorSecret="";
                    appInfo.setOutputBuffer("Your 2FA recovery-phrase has been used! You should change/reconfigure your 2FA");
                    next = "User_2faConfig.jsp";
                } else {
                    int tokenCode = AppHelper.getIntParam(request, "tokencode");
                    // Zero is refused, so a cleared verificationCode of 0 can never be matched.
                    if (tokenCode == 0) {
                        throw new ConnectionException("Token code was not provided");
                    }
                    switch (appInfo.twoFactorType) {
                        case 3:  //Auth APP
                            // The token is checked against twoFactorSecret by
                            // GoogleAuthenticator.authorize_ with 6 as the third argument.
                            if (!(new GoogleAuthenticator().authorize_(appInfo.twoFactorSecret, tokenCode, 6))) {
                                throw new ConnectionException("Could not validate the given token code. Generate and enter another one");
                            }
                            proceed = true;
                            break;
                        case 4: //Email
                        case 5: //Phone
                            // A matching email or SMS code is cleared at once, so it works only
                            // once.
                            if (appInfo.verificationCode != tokenCode) {
                                throw new ConnectionException("Given token code is invalid");
                            }
                            appInfo.verificationCode=(0);
                            proceed = true;
                            break;
                        // Any other type leaves proceed false. Nothing is saved, no failure is
                        // counted, and the form renders again.
                        default:
                            
                            break;
                    }
                }
                
                if (proceed) {
                    //update last_ip and last_deviceid
                    dbhandler.executeUpdate("update `users_pw` set `last_ip`='" + escapeSqlString(request.getRemoteAddr()) + "',`last_deviceid`='" + escapeSqlString(appInfo.deviceTimestamp + "-" + appInfo.deviceInfo) + "' where `UID`=" + appInfo.getUserId());
                    
                    // With the pending flag cleared, the form block below is skipped, so the
                    // response is just the redirect script.
                    appInfo.twoFactorPending=(false);
                    AppHelper.appendString(output, "<script type=\"text/javascript\"> window.location=\"" + next + "\"; </script>");
                    session.removeAttribute("twofa_repeated");
                }
            } catch (Exception ex) {
                // For example, a count of 5 becomes 6 here and is saved, and the next page shows
                // the recovery-phrase box instead of the token field.
                appInfo.setScriptBuffer(ex.getMessage());
                if (twofaCount > 0) {
                    twofaCount++;
                } else {
                    twofaCount = 1;
                }
                session.setAttribute("twofa_repeated", twofaCount);
            }
        }
        if (appInfo.twoFactorPending) {
            AppHelper.writeDocumentStart(output, appInfo);
            AppHelper.writeTitle(output, appInfo, "Second Factor Verfication");
            AppHelper.writeMetaTags(output, appInfo);
            AppHelper.writeStyleCss(output, appInfo);
            AppHelper.writeHeadEnd(output, appInfo);
            
            AppHelper.appendString(output, "<body class=\"hold-transition login-page\"><div class=\"login-box\">");
            AppHelper.appendWarningMessage(output, appInfo);
            AppHelper.appendString(output, "<div class=\"login-box-body\">"
                    + "    <p class=\"login-box-msg\">" + appInfo.appProperties.getProperty("OrgName") + "</p>");
            AppHelper.appendString(output, "    <div class='center'>" + appInfo.getFullName() + "</div>"
                    + "    <form  action=\"User_2fa.jsp\" method=\"post\" autocomplete=\"off\" >"
                    + "<input type=\"hidden\" name=\"proceed\" value=\"1\" >");
            // Above five failures only the recovery phrase is accepted, matching the check in the
            // proceed handler.
            if (twofaCount > 5) {
                AppHelper.appendString(output, "<p>It seems you cannot access your authentication device or generate a valid token.<br/> Enter your RECOVERY PHRASE </p>"
                        + "<div class=\"form-group\"><textarea  autofocus name=\"recoverycode\"   class=\"form-control\" placeholder=\"Enter recovery phrase here\"  required autocomplete=\"off\" maxlength=\"60\"></textarea>"
                        + "</div>"
                );
                
            } else {
                AppHelper.appendString(output, "<p>");
                // Type 3, 4 and 5 each get their own instruction; any other type leaves the
                // paragraph empty.
                switch (appInfo.twoFactorType) {
                    case 3:
                        AppHelper.appendString(output, AppHelper.translate(appInfo, "Enter the code generated by your Authentication-App"));
                        break;
                    case 4:
                        AppHelper.appendString(output, AppHelper.translate(appInfo, "Enter the code sent to your email address"));
                        break;
                    case 5:
                        AppHelper.appendString(output, AppHelper.translate(appInfo, "Enter the code sent to your mobile number"));
                        break;
                }
                AppHelper.appendString(output, "</p>");
                AppHelper.appendString(output, "<div class=\"form-group has-feedback\">"
                        + "<input  autofocus name=\"tokencode\"   class=\"form-control\"   required max=\"999999\" autocomplete=\"off\" type=\"number\" min=\"0\" step=\"1\" pattern=\"[0-9]+\">"
                        + "<span class=\"glyphicon glyphicon-sunglasses form-control-feedback\"></span>"
                        + "</div>"
                );
            }
            AppHelper.appendString(output, "<div class=\"row\">"
                    + "<div class=\"col-xs-8\">");
            // The resend link appears only for email or SMS codes and only at failure counts of 3
            // to 5. Above 5 the recovery box replaces the token field.
            if (twofaCount > 2 && twofaCount < 6 && (appInfo.twoFactorType == 4 || appInfo.twoFactorType == 5)) {
                AppHelper.appendString(output, "<a href='?shouldresend=1'>" + AppHelper.translate(appInfo, "Resend new Code?") + "</a>");
            }
            AppHelper.appendString(output, "</div>"
                    + "<div class=\"col-xs-4\">"
                    + "          <button id=\"submitbuton\"  type=\"submit\" class=\"btn btn-primary btn-block btn-flat\">" + AppHelper.translate(appInfo, "Proceed") + "</button>"
                    + "</div>"
                    + "</div>"
            );
            
            // From the fourth failure on, users are told to ask an admin to reset their password
            // and 2FA.
            if (twofaCount > 3) {
                AppHelper.appendString(output, "<br/><div class='callout callout-info'>" + AppHelper.translate(appInfo, "If you cannot access your second factor authentication device/medium or recovery-phrase; then contact your system-admin to reset your password and 2fa.") + "</div>");
            }
            AppHelper.appendString(output, "    </form></div>");
            AppHelper.appendString(output, "</div><!-- /.login-box -->");
            AppHelper.buildPageEnd(output, appInfo);
        }
        // The same headers and single write serve both the redirect script and the form page.
        AppHelper.setHtmlContentType(response);
        AppHelper.setNoCacheHeaders(response);
        AppHelper.writeBuilderTo(response.getWriter(), output);
        output = null;
    }

    @Override
    public String getServletInfo() {
        
        return "User_2fa form";
    }

    // String.valueOf turns null into the text "null". Backslashes are doubled before quotes, so
    // for example O'Brien becomes O''Brien and a\b becomes a\\b.
    private static String escapeSqlString(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

}
