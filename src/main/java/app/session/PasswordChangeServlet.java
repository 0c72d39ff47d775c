/*
 * Serves the change-password page. A plain request renders a form with a browser-side validator. A
 * submission with rpMode 4 or 5 checks the current password against the users_pw row and stores a
 * new salted hash. Both paths fill htmlBuffer and end in one writeOutput call. The session's
 * usingDefaultPassword flag links them: it drives the warning callout on the form and the redirect
 * after user 1 changes a default password, and a successful change clears it.
 */
package app.session;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "User_Cpass", urlPatterns = {"/User_Cpass","/User_Cpass.jsp"})
public class PasswordChangeServlet extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbconnector, SessionSettings session) {
        // The flag is forced to false only while checkSession runs and is restored right after, so
        // that call sees false and the rest of this method sees the stored value.
        final boolean currentDataLoadFlag = session.usingDefaultPassword;
        session.usingDefaultPassword = false;
        AppHelper.checkSession(request, response, session, dbconnector);
        session.usingDefaultPassword = currentDataLoadFlag;

        final String scriptName = AppHelper.getScriptName(request);
        final String javaScript = "";
        final StringBuilder htmlBuffer = new StringBuilder();

        // Values 1 to 3 append nothing, 4 and 5 process a submitted form, and any other value
        // renders the form, whose hidden fields post back rpMode 4.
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

                    final String oldPassword = AppHelper.getPasswordParam(request, "OPassword");
                    final String newPassword = AppHelper.getPasswordParam(request, "NPassword");

                    // A row matches only if the stored hash equals SHA-256 of sha1(sha1(old
                    // password)) joined with that row's own salt Sa. This is the same expression
                    // the update below writes.
                    ResultSetWrapper userInfo = dbconnector.query("SELECT `UID`"
                            + "  from `users_pw` where `UID`=" + (session.getUserId()) + " and `Password`=sha2(concat( sha1(sha1('" + escapeSqlText(oldPassword) + "')),`Sa`),256) ");
                    // No row means the current password is wrong. refreshRows is called on both
                    // branches before the result set is left, and the exception lands in the
                    // generic catch, which logs the user out.
                    if (!userInfo.next()) {
                        userInfo.refreshRows();

                        throw new ConnectionException("Invalid Password "
                                + " <br/> Change Denied <br/> You have been logged out of the system.");
                    }
                    userInfo.refreshRows();
                    // st is a random long, possibly negative, placed on both sides of the new
                    // password to form the salt. For example, st 42 and password abc give Sa =
                    // sha1('42abc42') and Password = sha2(concat(sha1(sha1('abc')), Sa), 256).
                    final long st = new java.security.SecureRandom().nextLong();
                    final String newPasswordText = escapeSqlText(newPassword);
                    dbconnector.executeUpdate("update `users_pw` set "
                            + " `Password` = sha2( concat(sha1(sha1('" + newPasswordText + "')),sha1('" + (st) + newPasswordText + st + "')) ,256)"
                            + " ,`Sa`=sha1('" + (st) + newPasswordText + st + "')"
                            + " ,`LastChanged`=UTC_TIMESTAMP()"
                            + " where `UID`= '" + session.getUserId() + "'");

                    AppHelper.recordAction(request, dbconnector, session);
                    AppHelper.logActivity(request, session, dbconnector, AppHelper.translateForLog(session, "Changed") + " " + AppHelper.translateForLog(session, "Password"));
                    session.setHeaderBuffer("Password changed"+
                    "<br/><br/><a href='User_2faConfig.jsp'>Configure or change your second factor for authentication</a>");
                    
                    // This check must run before the flag is cleared on the next line. User 1
                    // still on the default password gets a script that sends the top window to
                    // BasicConfiguration.
                    if (session.getUserId() == 1 && session.usingDefaultPassword) {
                        AppHelper.appendString(htmlBuffer, "<script type=\"text/javascript\">try{top.pU.canunload=true;}catch(exception){}top.window.location=\"BasicConfiguration\";</script>");
                    }
                    session.usingDefaultPassword = false;

                } catch (SQLException sqle) {
                    AppHelper.logSqlErrorNamed(dbconnector.getLastQuery(), sqle, session, getServletInfo());
                } catch (Exception oex) {
                    // Every non-SQL failure, including a wrong current password, ends the session:
                    // the user id becomes 0 and the footer script sends the browser to login.jsp.
                    session.setUserId(0);
                    session.setScriptBuffer(oex.getMessage());
                    session.setFooterBuffer("<script type='text/javascript'> alert('Reloading Page'); window.location='login.jsp';</script>");
                }
                // This runs after success and after either catch, so the reply always carries
                // whatever the session buffers now hold.
                AppHelper.appendReply(htmlBuffer, session, null);
                break;
            default:
                //Submit Function (Validation script)
                AppHelper.appendString(htmlBuffer,"<script type=\"text/javascript\">"
                    + "\t  pU.ps." + scriptName + ".Validate=function()\n"
                    + "{\n"
                    + "if($('#" + scriptName + "NPassword').attr('password_score')<50) "
                    + " {alert('The password is not strong enough');return false;}\n"
                    + "\t\tif($$$('" + scriptName + "OPassword')==$$$('" + scriptName + "NPassword') ) {alert('Old and new passwords are thesame');return false;}\n"
                    + "\t\treturn true;\n"
                    + "}\n"
                    + "</script>");
                // Entries are name then value pairs. rpMode 4 routes the submit to the processing
                // branch, and validator names the function defined just above.
                AppHelper.appendHiddenFields(htmlBuffer, session, scriptName, new String[]{"rpMode", "4", "action", "User_Cpass.jsp", "validator", "pU.ps." + scriptName + ".Validate"});
                if(session.usingDefaultPassword) AppHelper.appendString(htmlBuffer,"<div class=\"callout callout-warning\">          "
                    + "<p >" + AppHelper.translate(session, "You have to change your password before you can proceed with anything else!") + "</p>"
                    + "</div>");
                AppHelper.appendString(htmlBuffer,
                        "<div class=\"callout callout-info\">          "
                        + "<p >" + AppHelper.translate(session, "Your password should be at least 8 characters long. ") + "<br/>"
                        + AppHelper.translate(session, "It should contain at least one CAPITAL letter, one small letter, one NUMBER, and  one special character. ") + "<br/>"
                        + AppHelper.translate(session, "Special characters such as ") + "<code>, . [ ] { } ! @ # $ % ^ * ( ) - _ + ; : </code>" + AppHelper.translate(session, "can be used") + "</p>"
                        + "</div>"
                );
                // The attribute pairs turn off autocomplete and block paste, drop, drag and copy
                // on the current-password field.
                AppHelper.appendLabeledTextInput(htmlBuffer, session, true, AppHelper.translate(session, "Current Password"), new String[]{"id", "" + scriptName + "OPassword", "name", "OPassword", "type", "password", "autocomplete", "off", "onpaste", "return false", "ondrop", "return false", "ondrag", "return false", "oncopy", "return false"});

                // On blur and on each keyup, checkPasswordVal receives this field and the selector
                // of the complexity span that follows it.
                AppHelper.writeFormGroup(htmlBuffer, session, AppHelper.translate(session, "New Password"), "<input class=\"form-control\" "
                        + "onblur=\"checkPasswordVal(this,'span." + scriptName + "complexity')\""
                        + " onkeyup=\"checkPasswordVal(this,'span." + scriptName + "complexity')\""
                        + " name=\"NPassword\""
                        + " type=\"text\""
                        + " id=\"" + scriptName + "NPassword\"" + " " + AppHelper.formDisableAttrs()
                        + " required"
                        + " /> <span class=\"" + scriptName + "complexity default\"></span>");

                  AppHelper.appendSubmitButton(htmlBuffer, session, scriptName);
                break;
        }

        AppHelper.writeOutput(request, response, dbconnector, session, AppHelper.translate(session, "Change Password"), htmlBuffer, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "User_Cpass";
    }

    // String.valueOf turns null into the text null. Backslashes are doubled before quotes are
    // escaped, so the added backslashes are not doubled again; for example, a'b\ becomes a\'b\\.
    private static String escapeSqlText(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }
}
