/*
 * Lets the account with user ID 1 reset its password in two posted steps, and only on the web
 * build. A "proceed" post checks a captcha, then compares the entered email, mobile number and
 * contact name with the organisation properties and mails an eight-digit code kept in
 * appInfo.verificationCode. A "verify" post compares the entered code with that value and, on a
 * match, overwrites UID 1's row in users_pw with fixed values and clears its two-factor columns.
 * The flags showRequestForm and showVerifyForm, set by those branches, choose which forms the page
 * renders, and failures are reported through the footer buffer. Every other user gets only a
 * notice to contact an admin.
 */
package app.session;

import app.db.DbConnector;
import app.error.ConnectionException;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.StringSimilarity;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import nl.captcha.Captcha;
import lombok.SneakyThrows;

@WebServlet(name = "ResetUserOnePassword", urlPatterns = {"/ResetUserOnePassword", "/ResetUserOnePassword.jsp"})
public class ResetPasswordServlet extends BaseServlet {

    public ResetPasswordServlet() {
        super();
    }

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbhandler, SessionSettings appInfo) {
      
        StringBuilder output = new StringBuilder();
        // Both handlers and all page output sit inside this check, so off the web build nothing is
        // written to the response.
        if (AppHelper.isWeb) {

            // The request form is the default view. The verify handler shows the verify form on
            // failure and hides the request form on success, and the proceed handler swaps the two
            // on success.
            boolean showRequestForm = true;
            boolean showVerifyForm = false;

            // verify is handled before proceed, so a request carrying both parameters runs both
            // handlers in that order.
            if (AppHelper.isNotBlank(AppHelper.getParam(request, "verify")) && appInfo.getUserId()==1) {
                try {
                    
                    int code = AppHelper.getIntParam(request, "code");
                    // Zero is refused because zero is also the cleared state of verificationCode.
                    // Once the code is cleared, no submission can match it.
                    if (code == 0) {
                        throw new ConnectionException("Token code was not provided");
                    }
                    // Wrong codes are counted in the session attribute "resetcode_repeated". For
                    // example, the first and second misses keep the code, but the third sets it to
                    // 0. From then on every attempt fails until a new proceed step issues a fresh
                    // code and removes the counter.
                    if (appInfo.verificationCode != code) {
                        Object tries = request.getSession(true).getAttribute("resetcode_repeated");
                        int wrongCodes = (tries == null ? 0 : (Integer) tries) + 1;
                        request.getSession(true).setAttribute("resetcode_repeated", wrongCodes);
                        if (wrongCodes >= 3) {
                            appInfo.verificationCode = 0;
                        }
                        throw new ConnectionException("Given token code is invalid");
                    }
                    //do the deed
                    dbhandler.executeUpdate("update `users_pw` set  `Sa` ='default',`Password`='f4188e779e0ae182e2f38f0175f28609b9b8b6611c33ef201c24f250477b285b' ,"
                            +
                            "`LastChanged`=UTC_TIMESTAMP() ,`twofa`=0 ,`twofa_token`=NULL where `UID`=1"
                    );
                    
                    // The fixed Sa, Password, twofa and twofa_token values for UID 1 were written
                    // by the update just above. Zeroing the code afterwards makes it single-use.
                    appInfo.verificationCode = 0;
                    // With the request form hidden and the verify form never enabled on this path,
                    // the page shows only this message and its login link.
                    appInfo.setHeaderBuffer("Password is now set to <em><b>admin</b></em><br/><a href='/login.jsp'>GO TO LOGIN PAGE</a>");
                    showRequestForm = false;
                } catch (Exception ex) {
                    // Every failure here, including the thrown ConnectionException messages, shows
                    // the verify form again. The request form also stays visible, since only
                    // success hides it, so both forms render with the verify form first.
                    showVerifyForm = true;
                    if (appInfo.appDebugMode) {
                        System.out.println(ex.getMessage());
                    }
                    appInfo.setFooterBuffer(ex.getMessage());
                }
            }
            //verify request
            if (AppHelper.isNotBlank(AppHelper.getParam(request, "proceed")) && appInfo.getUserId()==1) {

                try {
                    HttpSession session = request.getSession(true);
                    String CAPTCHA = AppHelper.getParam(request, "CAPTCHA");
                    // The stored "simpleCaptcha" is removed whether the answer is blank, wrong or
                    // correct, so each captcha image can be checked only once.
                    if (!AppHelper.isNotBlank(CAPTCHA)) {
                        session.removeAttribute("simpleCaptcha");
                        throw new ConnectionException(AppHelper.translate(appInfo, "please enter the codes specified by the image in the box below it"));
                    }
                    if (!((Captcha) session.getAttribute("simpleCaptcha")).isCorrect(CAPTCHA)) {
                        session.removeAttribute("simpleCaptcha");
                        throw new ConnectionException(AppHelper.translate(appInfo, "Wrong security code! You may try again"));
                    }
                    session.removeAttribute("simpleCaptcha");

                    // All three fields are trimmed before the blank check, so whitespace-only
                    // input counts as missing.
                    String email = AppHelper.getTrimmedParam(request, "contactemail");
                    String mobile = AppHelper.getTrimmedParam(request, "contactmobile");
                    String contactName = AppHelper.getTrimmedParam(request, "contactname");
                    if (AppHelper.isBlank(contactName) || AppHelper.isBlank(mobile) || AppHelper.isBlank(email)) {
                        throw new ConnectionException(AppHelper.translate(appInfo, "Please fill the form completely"));
                    }
                    // The email must equal OrgEmail apart from letter case. The mobile number and
                    // contact name only need a Levenshtein similarity of at least 0.8 and 0.7
                    // against OrgMobileNumber and OrgContactName, so small typing differences
                    // pass.
                    if (!email.equalsIgnoreCase(appInfo.appProperties.getProperty("OrgEmail"))) {
                        throw new ConnectionException(AppHelper.translate(appInfo, "Provided Email is different from that in our records "));
                    }
                    if (StringSimilarity.levenshteinSimilarity(mobile, appInfo.appProperties.getProperty("OrgMobileNumber")) < 0.8) {
                        throw new ConnectionException(AppHelper.translate(appInfo, "Provided MobileNumber is different from that in our records "));
                    }
                    if (StringSimilarity.levenshteinSimilarity(contactName, appInfo.appProperties.getProperty("OrgContactName")) < 0.7) {
                        throw new ConnectionException(AppHelper.translate(appInfo, "Provided Contact Name is different from that in our records "));
                    }

                    //--send Mail
                    appInfo.verificationCode = Integer.parseInt(AppHelper.randomDigits(8));
                    // The new code was stored just above from eight random digits; any eight-digit
                    // value, at most 99999999, fits in an int. Removing the miss counter gives
                    // this code a fresh three attempts.
                    session.removeAttribute("resetcode_repeated");
                    String messageBody = "Hello " + contactName + ", " + "<br/>Verification code: " + "<b>" + appInfo.verificationCode + "</b>" + " <br/>to reset the password of your " + appInfo.appProperties.getProperty("OrgName") + " acmebooks-account." + "<br/><br/>This code will expire in 20 minutes";
                    if (appInfo.appDebugMode) {
                        System.out.println("Password reset verification code generated");
                    }
                    
                    int wasSent = 0;

                    // At this point the recipient equals OrgEmail apart from letter case. The page
                    // builder is passed in as the last argument.
                    AppHelper.sendMailCore(dbhandler, appInfo, 0, email, "Password Reset Request from acmebooks.example", messageBody, null, false, false, 5, output);

                    // From here the verify form replaces the request form.
                    showVerifyForm = true;
                    showRequestForm = false;
                    appInfo.setHeaderBuffer("A verification code was sent to your email address. Enter the code in here to reset your password");
                } catch (Exception ex) {
                    if (appInfo.appDebugMode) {
                        System.out.println(ex.getMessage());
                    }
                    appInfo.setFooterBuffer(ex.getMessage());

                }
            }//end verify request

            // Head parts are written in document order before the body opens.
            AppHelper.writeDocumentStart(output, appInfo);
            AppHelper.writeTitle(output, appInfo, "Password Reset Request");
            AppHelper.writeMetaTags(output, appInfo);
            AppHelper.writeStyleCss(output, appInfo);
            AppHelper.writeHeadEnd(output, appInfo);

            AppHelper.appendString(output, "<body class=\"hold-transition login-page\"><div class=\"login-box\">");
            AppHelper.appendMessages(output, appInfo);
            AppHelper.appendString(output, "<div class=\"login-box-body\">");

            // The same UID 1 condition as the handlers decides between the forms and the
            // contact-an-admin callout.
            if (appInfo.getUserId()==1) {

                // The verify form posts back with verify=1 and a code field to this same URL,
                // since the form has no action attribute.
                if (showVerifyForm) {

                    AppHelper.appendString(output,
                            "    <h3 class='center'>" + AppHelper.translate(appInfo, "Password Reset Verification") + "</h3>"
                            + "    <form   method=\"post\" >"
                            + "<input type=\"hidden\" name=\"verify\" value=\"1\" >"
                            + "<p>" + AppHelper.translate(appInfo, "Provide verification code that was sent to your email address") + "</p>"
                            + "<div class=\"form-group has-feedback\">"
                            + "<input   name=\"code\"   class=\"form-control\" placeholder=\"" + AppHelper.translate(appInfo, "Verification Code") + "\"  required >"
                            + "<span class=\"glyphicon form-control-feedback\"></span>"
                            + "</div>"
                            + "<div class=\"row\">"
                            + "<div class=\"col-xs-8\">"
                            + "</div>"
                            + "<div class=\"col-xs-4\">"
                            + "          <button id=\"submitbuton\"  type=\"submit\" class=\"btn btn-primary btn-block btn-flat\">" + AppHelper.translate(appInfo, "Proceed") + "</button>"
                            + "</div>"
                            + "</div>"
                            + "    </form>"
                    );
                }
                // The request form posts proceed=1 with the three contact fields and the captcha
                // answer, and shows the image from captcha.jsp.
                if (showRequestForm) {

                    AppHelper.appendString(output,
                            "    <h3 class='center'>" + AppHelper.translate(appInfo, "Password Reset Request") + "</h3>"
                            + "    <form   method=\"post\" >"
                            + "<input type=\"hidden\" name=\"proceed\" value=\"1\" >"
                            + "<p>" + AppHelper.translate(appInfo, "Provide accurately the information requested below as was given when the account was setup. ") + "<br/>" + AppHelper.translate(appInfo, "Your account password will be reset after verification of the info provided") + "</p>"
                            + "<div class=\"form-group has-feedback\">"
                            + "<input   name=\"contactemail\" type=\"email\"  class=\"form-control\" placeholder=\"" + AppHelper.translate(appInfo, "Email Address") + "\"  required >"
                            + "<span class=\"glyphicon form-control-feedback\"></span>"
                            + "</div>"
                            + "<div class=\"form-group has-feedback\">"
                            + "<input   name=\"contactmobile\"  type=\"text\"  class=\"form-control\" placeholder=\"" + AppHelper.translate(appInfo, "Mobile Number") + "\"  required >"
                            + "<span class=\"glyphicon form-control-feedback\"></span>"
                            + "</div>"
                            + "<div class=\"form-group has-feedback\">"
                            + "<input   name=\"contactname\"  type=\"text\"  class=\"form-control\" placeholder=\"" + AppHelper.translate(appInfo, "Contact Name") + "\"  required >"
                            + "<span class=\"glyphicon  form-control-feedback\"></span>"
                            + "</div>"
                            + "<div class=\"form-group text-center\">"
                            + "<img src='captcha.jsp' />"
                            + "</div>"
                            + "<div class=\"form-group has-feedback\">"
                            + "          <input name=\"CAPTCHA\"   id=\"catpcha\" type=\"text\" class=\"form-control\" placeholder=\"" + AppHelper.translate(appInfo, "Enter the code displayed above") + "\" title=\"" + AppHelper.translate(appInfo, "Enter Codes Displayed by the image") + "\" required " + AppHelper.formDisableAttrs() +">"
                            + "<span class=\"glyphicon glyphicon-sunglasses form-control-feedback\"></span>"
                            + "</div>"
                            + "<div class=\"row\">"
                            + "<div class=\"col-xs-8\">"
                            + "</div>"
                            + "<div class=\"col-xs-4\">"
                            + "          <button id=\"submitbuton\"  type=\"submit\" class=\"btn btn-primary btn-block btn-flat\">" + AppHelper.translate(appInfo, "Proceed") + "</button>"
                            + "</div>"
                            + "</div>"
                            + "    </form>"
                    );
                }

                // This closing div belongs to login-box-body, which was opened outside this
                // branch.
                AppHelper.appendString(output, "</div>"); //login-box-body            
            } else {
                AppHelper.appendString(output, "<div class='callout callout-info'> Contact your system-admin or any other admin-user that has privilege to reset user-password. <br/>" + AppHelper.translate(appInfo, "So that he/she can reset your password.")+"</div>");
            }

            AppHelper.appendString(output, "</div><!-- /.login-box -->");
            AppHelper.writeJquery(output, appInfo);
            AppHelper.appendString(output,
                    "<script type=\"text/javascript\" language=\"JavaScript\"></script>");
            AppHelper.buildPageEnd(output, appInfo);

            // Content type and no-cache headers are set before the body is written.
            AppHelper.setHtmlContentType(response);
            AppHelper.setNoCacheHeaders(response);

            // The whole page is sent in one write from the builder.
            AppHelper.writeBuilderTo(response.getWriter(), output);
            output = null;
        }

    }

    @Override
    public String getServletInfo() {
        return "login form";
    }

}
