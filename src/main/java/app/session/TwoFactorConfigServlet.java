/*
 * Lets a user choose a second authentication factor. A plain request renders a form carrying a
 * freshly generated TOTP secret, and a submission with rpMode 5 checks the chosen type and stores
 * it with that secret in users_pw. The form and the submission are linked only through request
 * fields: the secret returns in the hidden twofa_token field, and the current code for it is
 * embedded as local_token and in the test mail and SMS links. After a successful store, the
 * session's twoFactorType and twoFactorSecret are updated. A recovery phrase derived from them is
 * then shown in the reply.
 */
package app.session;

import app.db.DbConnector;
import app.error.ConnectionException;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.EmailValidator;

import googleauth.GoogleAuthenticator;
import googleauth.GoogleAuthenticatorKey;
import googleauth.GoogleAuthenticatorQRGenerator;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "User_2faConfig", urlPatterns = {"/User_2faConfig", "/User_2faConfig.jsp"})
public class TwoFactorConfigServlet extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbconnector, SessionSettings session) {
        AppHelper.checkSession(request, response, session, dbconnector);
        
        final String scriptName = AppHelper.getScriptName(request);
        final String javaScript = "";
        final StringBuilder htmlBuffer = new StringBuilder();

        // Values 1 to 3 output nothing, 4 and 5 process a submission (the form posts 5), and any
        // other value renders the form.
        final int rpMode = AppHelper.getIntParam(request, "rpMode");
        
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            //case 4 onwards: Handle Server Callbacks
            case 4:
            case 5:
                try {
                    if (false) throw new SQLException();

                    AppHelper.refreshSettings(request, dbconnector, session);

                    final String mTwoFA = AppHelper.getStringParam(request, "twofa");
                    // A blank twofa field aborts before any parsing or update. Its message reaches
                    // the footer through the generic catch.
                    if(AppHelper.isBlankValue(mTwoFA)) throw new ConnectionException("no option was provided");
                    int twofa=AppHelper.parseIntStripped(mTwoFA);
                    
                    final String mTwofaToken=AppHelper.getTrimmedParam(request, "twofa_token");
                    String twofaStr="";
                    // Each type that needs checks is validated before the update. A value with no
                    // case here, such as 1, leaves twofaStr empty and is still stored.
                    switch(twofa){
                        case 0: twofaStr="NONE/DISABLED"; break;
                        case 3: 
                            twofaStr="Authentication-Apps";
                            // A parsed test code of 0 is treated as not provided.
                            final int topt=AppHelper.getIntValue(request, "test_token");
                            if(topt==0){
                                throw new ConnectionException("App Generated Token code was not provided");
                            }
                                
                            final GoogleAuthenticator gAuth=new GoogleAuthenticator();
                            // Only a code that matches the secret submitted from the form lets the
                            // update proceed.
                            if(!gAuth.authorize_(mTwofaToken,topt, 6)){
                                throw new ConnectionException("Could not validate the given token code. You may try again");
                            }
                            break;
                        // For types 4 and 5, the typed code is compared with local_token by the
                        // page's validator script. Here only the email address, or the SMS
                        // settings, privilege and mobile number, are rechecked, mirroring the
                        // warnings shown on the form.
                        case 4:
                            twofaStr="EMail-Authentication-Code";
                            final String email=session.getEmail();
                            if(!EmailValidator.isValidEmail(email)) throw new ConnectionException("Your email: "+email+" is invalid and thus cannot be used");
                            break;
                        case 5:
                            twofaStr="SMS-Authentication-Code";
                            if(session.getSettingInt("SMSEnabled")==0) throw new ConnectionException("SMS sending not enabled and thus cannot be used");
                            if(session.getSettingString("SMSAPIURL").isEmpty()) throw new ConnectionException("SMS API not PROVIDED and thus cannot be used");
                            if(!session.isAccessAllowed(212)) throw new ConnectionException("You dont have the privilege for sending SMS thus cannot be used");
                            final String mobile=session.getMobileNumber();
                            if(!AppHelper.isPhoneLength(mobile))throw new ConnectionException("Your mobile: "+mobile+" is invalid and thus cannot be used");
                            break;
                    }
                    
                    // twofa is an int, so it enters the statement as digits, and the secret passes
                    // through escapeSqlText. The session fields change only after this update
                    // returns, so a SQLException leaves them untouched.
                    dbconnector.executeUpdate("update `users_pw` set `twofa`='"+twofa+"'"+
                    ",`twofa_token`='"+escapeSqlText(mTwofaToken)+"'"+
                    " where `UID`= '" + session.getUserId() + "'");
                    session.twoFactorType=twofa;
                    session.twoFactorSecret=mTwofaToken;
                    
                    String recoveryPhrase="";
                    if(twofa!=0){
                        // The phrase is the upper-cased sha1Hex of the type and secret joined by a
                        // space, so the same pair always gives the same phrase.
                        final StringBuilder recoveryPhraseBuilder=new StringBuilder(AppHelper.sha1Hex(""+session.twoFactorType+" "+session.twoFactorSecret).toUpperCase());
                        final int recoveryPhraseLen=recoveryPhraseBuilder.length();
                        // The bound is the length before any dash is added, while each insert
                        // shifts later text right. Dashes therefore fall after 5, 9, 13 and so on
                        // characters. With 40 characters, x runs 4, 9, ..., 39, giving 8 dashes, a
                        // first group of 5, groups of 4, and a final group of 7.
                        for(int x=4;x<recoveryPhraseLen;x+=5){
                            recoveryPhraseBuilder.insert(x+1, "-");
                        }
                        recoveryPhrase=recoveryPhraseBuilder.toString();
                    }
                    
                    AppHelper.recordAction(request, dbconnector, session);
                    AppHelper.logActivity(request, session, dbconnector, AppHelper.translateForLog(session, "Changed") + " " + AppHelper.translateForLog(session, "2FA info"));
                    
                    // The embedded script removes the form container opened in the form branch.
                    // The recovery phrase is added only for a non-zero type.
                    session.setHeaderBuffer("Second factor for authentication changed to "+twofaStr+
                        "<script>$('#twofa_container_removeable').remove();</script>"+
                        (twofa!=0?("<br/><br/>Your recovery phrase: <code>"+recoveryPhrase+"</code>"
                        +"<br/>Keep it in a safe/secure place. Should you loose access to your 2fa authentication device, you will need this to access your account and reset your 2fa"):""));
                } catch (SQLException sqle) {
                    AppHelper.logSqlErrorNamed(dbconnector.getLastQuery(), sqle, session, getServletInfo());
                } catch (Exception oex) {
                    // Unlike the password page, a failure here keeps the user signed in and only
                    // shows the message.
                    session.setFooterBuffer(oex.getMessage());
                }
                AppHelper.appendReply(htmlBuffer, session, null);
                break;
            default:
                //Submit Function (Validation script)
                AppHelper.appendString(htmlBuffer,"<script type=\"text/javascript\">"
                    + "\t  pU.ps." + scriptName + ".Validate=function()\n"
                    + "{\n"
                    + "var c=$$$('"+scriptName+"twofa_selector')*1;"
                    + "switch(c){"
                    + "     case 3:if($$$('" + scriptName + "test_token_topt')==''){alert('Enter token code generated by the app');return false;}\n"
                    + "     break;\n"
                    + "     case 4:\n"
                    + "             if($$$('" + scriptName + "test_token_mail')==''){alert('Enter token code sent to your email');return false;}\n"
                    + "             if($$$('" + scriptName + "test_token_mail')!=local_token){alert('Entered token code is not correct');return false;}\n"
                    + "     break;\n"
                    + "     case 5:\n"
                    + "             if($$$('" + scriptName + "test_token_sms')==''){alert('Enter token code sent to mobile number');return false;}\n"
                    + "             if($$$('" + scriptName + "test_token_sms')!=local_token){alert('Entered token code is not correct');return false;}\n"
                    + "     break;\n"
                    + "}"
                    + "\t\treturn true;\n"
                    + "}\n"
                    + "</script>");
                // rpMode 5 routes the submit to the processing branch, and validator names the
                // function defined above.
                AppHelper.appendHiddenFields(htmlBuffer, session, scriptName, new String[]{"rpMode", "5", "action", "User_2faConfig.jsp", "validator", "pU.ps." + scriptName + ".Validate"});
                
                AppHelper.appendString(htmlBuffer, "<div id=\"twofa_container_removeable\">"
                    + "<div class=\"callout callout-info\">          "
                    + "<p >" + AppHelper.translate(session, "Second Factor Authentication(2FA) adds an extra layer of security/protection from un-authorized access of your account ") + "</p>"
                    + "</div>" );
                
                // This read-only select shows the stored type from the session. A value outside 0,
                // 1, 3, 4 and 5 leaves no option marked selected.
                AppHelper.writeFormGroup(htmlBuffer, session, AppHelper.translate(session, "Current Authentication Type")
                    , "<select class=\"form-control\" disabled>" 
                    +"<option "+ (session.twoFactorType==0?"selected":"") +">None/Disabled</option>"
                    +"<option "+ (session.twoFactorType==1?"selected":"") +" >"+AppHelper.translate(session, "Hardware Token")+"</option>"
                    +"<option "+ (session.twoFactorType==3?"selected":"") +" >"+AppHelper.translate(session, "Authentication Apps( Google-Authenticator, Authy, LastPass etc)")+"</option>"
                    +"<option "+ (session.twoFactorType==4?"selected":"") +" >"+AppHelper.translate(session, "E-Mail Authentication Code")+"</option>"
                    +"<option "+ (session.twoFactorType==5?"selected":"") +" >"+AppHelper.translate(session, "SMS Authentication Code")+"</option>"
                    +"</select>"
                );
                
                // Changing the selection hides every twofactor_config block and shows the one
                // whose class ends in the chosen value; for example, 3 reveals twofactor_config3.
                AppHelper.writeFormGroup(htmlBuffer, session, AppHelper.translate(session, "Switch to")
                    ,"<select class=\"form-control\" name=\"twofa\" required id=\"" + scriptName + "twofa_selector\" "
                    + "onchange=\"$('.twofactor_config').hide();$('.twofactor_config'+this.value).show();\""
                    + " >"
                    + "<option value=\"\" >Select</option>"
                    + "<option value=\"0\" >None/Disabled</option>"
                    + "<option value=\"1\" disabled >"+AppHelper.translate(session, "Hardware Token")+"</option>"
                    + "<option value=\"3\" >"+AppHelper.translate(session, "Authentication Apps( Google-Authenticator, Authy, LastPass etc)")+"</option>"
                    + "<option value=\"4\" >"+AppHelper.translate(session, "E-Mail Authentication Code")+"</option>"
                    + "<option value=\"5\" >"+AppHelper.translate(session, "SMS Authentication Code")+"</option>"
                    + "</select>"
                );
                
                AppHelper.appendString(htmlBuffer,"<div class=\"twofactor_config twofactor_config0 twofactor_config_na "
                    + "\"></div>");
                AppHelper.appendString(htmlBuffer, "<div class=\"twofactor_config twofactor_config1\" style=\"display:none;\"><p>"
                    + "Hardware token config not yet available"
                    +"</p></div>");
                
                AppHelper.appendString(htmlBuffer, "<div class=\"twofactor_config twofactor_config2\" style=\"display:none;\"><p>"
                    + "Acmeware Authentication App"
                    +"</p></div>");
                
                AppHelper.appendString(htmlBuffer, "<div class=\"twofactor_config twofactor_config3\" style=\"display:none;text-align:center;\">"
                );
                
                // New credentials are made on every form render, so each page load offers a
                // different secret. A secret persists only if this form is submitted and accepted.
                final GoogleAuthenticator gAuth=new GoogleAuthenticator();
                final GoogleAuthenticatorKey key = gAuth.createCredentials();
                final String secret=key.getKey();
                // The account label joins user id and client id with a dash (user 7 and client 3
                // give 7-3). The company name passes through substringRange with 0 and 15, and
                // both go into the URL shown as a QR code.
                final String userAccountName=session.getUserId()+"-"+session.getClientId(),
                        companyName=AppHelper.substringRange(session.getCompanyName(), 0,15);
                final String otpAuthURL = GoogleAuthenticatorQRGenerator.getOtpAuthURL(userAccountName, companyName, key);
                // Print the topt code..
                final int code=gAuth.getTotpPassword(secret);
                // The current code for the new secret goes to the browser as local_token for the
                // validator. It is reused in the mail and SMS test links below.
                AppHelper.appendString(htmlBuffer,"<script>var local_token='"+code+"';</script>");
                // The secret travels back with the form so the submission can verify and store it.
                AppHelper.appendString(htmlBuffer, "<input type=\"hidden\" name=\"twofa_token\" value=\""+secret+"\"/>");
                AppHelper.appendString(htmlBuffer,"<iframe src=\"qrcodeframe.jsp?w=200&h=200&qr=" + otpAuthURL+"\" style=\"width:220px;height:220px;border:none;\" ></iframe>");
                AppHelper.appendString(htmlBuffer, "<p>Install on your mobile-device any TOTP compatible app like Google-Authenticator, Authy, LastPass etc</p>");
                AppHelper.appendString(htmlBuffer, "<p>Using the app, add an account and scan the QR code displayed above</p>");
                AppHelper.appendString(htmlBuffer, "<p>Enter the code generated by the app into the box below </p>");
                // test_token is the field name the submission parses for type 3.
                AppHelper.appendTokenInput(htmlBuffer, session, "test_token", "", "Enter token code", scriptName + "test_token_topt"
                ,false);
                AppHelper.appendString(htmlBuffer,"</div>");

                AppHelper.appendString(htmlBuffer, "<div class=\"twofactor_config twofactor_config4\" style=\"display:none;text-align:right;\">");
                
                
                
                // mailEnable hides the send link and the code box when the address fails the same
                // check the submission applies for type 4.
                boolean mailEnable=true;
                final String email=session.getEmail();
                AppHelper.appendString(htmlBuffer, "<p>Email: "+email+"</p>");
                if(!EmailValidator.isValidEmail(email)) {
                    mailEnable=false;
                    AppHelper.appendString(htmlBuffer, "<p class='text-warning'>Your email: "+email+" is invalid and thus cannot be used</p>");
                }
                if(mailEnable){
                    // The link carries the code computed above, so the code the user receives
                    // matches local_token.
                    AppHelper.appendString(htmlBuffer,"<a class=\"btn btn-success\" target=\"blank\" "
                        + "href=\"User_Mail.jsp"
                        + "?Subject=Authentication Test code"
                        + "&body=Authentication Test code: "+code
                        + "&To="+email
                        + "&rpMode=4\">Click here to send a test Mail to your EMail address</a>");
                    AppHelper.appendString(htmlBuffer, "<p>Enter the code sent to your email into the box below </p>");
                    AppHelper.appendTokenInput(htmlBuffer, session, "test_token_mail", "", "Enter EMail token code", scriptName + "test_token_mail",false);
                }
                AppHelper.appendString(htmlBuffer, "</div>");
                
                //5
                AppHelper.appendString(htmlBuffer, "<div class=\"twofactor_config twofactor_config5\" style=\"display:none;text-align:right;\">");
                
                // These four checks mirror the server-side checks for type 5 and run
                // independently, so several warnings can appear together. Any failure hides the
                // send link and the code box.
                boolean mobileEnable=true;
                if(session.getSettingInt("SMSEnabled")==0){
                    mobileEnable=false;
                    AppHelper.appendString(htmlBuffer, "<p class='text-warning'>SMS sending not enabled and thus cannot be used</p>");
                }
                if(session.getSettingString("SMSAPIURL").isEmpty()){
                    mobileEnable=false;
                    AppHelper.appendString(htmlBuffer, "<p class='text-warning'>SMS API not PROVIDED and thus cannot be used</p>");
                }
                if(!session.isAccessAllowed(212)){
                    mobileEnable=false;
                    AppHelper.appendString(htmlBuffer, "<p class='text-warning'>You dont have the priviledge for sending SMS thus cannot be used</p>");
                }
                String mobile=session.getMobileNumber();
                AppHelper.appendString(htmlBuffer, "<p>Mobile Number: "+mobile+"</p>");
                if(!AppHelper.isPhoneLength(mobile)) {
                    mobileEnable=false;
                    AppHelper.appendString(htmlBuffer, "<p class='text-warning'>Your mobile: "+mobile+" is invalid and thus cannot be used</p>");
                }
                if(mobileEnable){
                    AppHelper.appendString(htmlBuffer,"<a class=\"btn btn-success\"  target=\"blank\" "
                        + "href=\"User_SMS.jsp?body=SMS Authentication Test code: "+code
                        + "&To="+mobile
                        + "&rpMode=4\">Click here to send a test SMS to your number</a>");
                    AppHelper.appendString(htmlBuffer, "<p>Enter the code sent to your mobile number into the box below </p>");
                    AppHelper.appendTokenInput(htmlBuffer, session, "test_token_sms", "", "Enter SMS token code", scriptName + "test_token_sms",false);
                }
                AppHelper.appendString(htmlBuffer, "</div>");
                //After contituents are added...   
                AppHelper.appendString(htmlBuffer, "<div>");
                // The submit button comes after every type's block, so it shows whichever block is
                // visible.
                AppHelper.appendSubmitButton(htmlBuffer, session, scriptName);
                break;
        }

        // This call writes the title and buffer for every branch, including the empty output of
        // modes 1 to 3.
        AppHelper.writeOutput(request, response, dbconnector, session, AppHelper.translate(session, "Second Factor Authentication(2FA)"), htmlBuffer, rpMode,false);
    }

    @Override
    public String getServletInfo() {
        // The returned name matches the @WebServlet name and labels SQL errors logged by the
        // submission branch.
        return "User_2faConfig";
    }

    // Backslashes are doubled before quotes are escaped, so the added backslashes are not doubled
    // again. A null value becomes the text null.
    private static String escapeSqlText(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }
}
