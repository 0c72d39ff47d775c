/*
 * Renders an admin page that resets a chosen user's password and clears that user's two-factor
 * setup. renderPage runs the session and module-access checks first, then branches on the integer
 * request parameter rpMode. Modes 4 and 5 validate the CSRF token, hash the new password with a
 * fresh salt, update the password row, flag the user's sessions and log the change. Any value
 * other than 1 to 5 renders the entry form, which posts back with rpMode 4. Every branch ends in
 * the same writeOutput call.
 */
package app.admin3;

import app.db.DbConnector;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Random;

@WebServlet(name = "Admin_UserResetPass", urlPatterns = {"/Admin_UserResetPass", "/Admin_UserResetPass.jsp"})
public class UserPasswordResetServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // Both checks run before the switch, so the form view and the reset action are both gated
        // by them.
        AppHelper.checkSession(request, response, settings, db);
	AppHelper.checkModuleAccess(request, settings, db, "34", true);
	String scriptName = AppHelper.getScriptName(request); //Servlets Name

	StringBuilder replyContainer = new StringBuilder();
	int mode = AppHelper.getIntParam(request, "rpMode");
        // Modes 1 to 3 add nothing to replyContainer but still reach the shared writeOutput call
        // below.
        switch (mode) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;          
            case 4:
            // Case 4 falls through to case 5, so both values perform the reset; the form itself
            // submits 4.
            case 5: //Edit existing  mode
                    String ID="";
                    String NewPw="";
                    try {                             
                    if (false) throw new SQLException();
                           // The CSRF check comes before any parameter is read or any update is
                           // issued.
                           AppHelper.checkCsrfToken(request, db, settings); 
                            ID = AppHelper.readParam(request, "ID");
                            NewPw = AppHelper.readParamValue(request, "Pword");
                            // An empty ID or password throws ConnectionException, which the
                            // generic catch turns into footer text, so neither update runs.
                            if (AppHelper.isEmptyValue(ID) || AppHelper.isEmptyValue(NewPw)) {
                                throw new ConnectionException("Either " + settings.getUserLabel() + "ID, OR Password  not provided");
                            }
                            String safeId = escapeSql(ID);
                            String safePw = escapeSql(NewPw);
                            // A new SecureRandom salt is drawn on every reset; nextLong can be
                            // negative and is concatenated as signed decimal text, e.g. salt -7
                            // and password Ab1! give sha1('-7Ab1!-7').
                            Random rand = new SecureRandom();
                            long salt = rand.nextLong();
                             // Password stores sha2-256 over sha1(sha1(pw)) joined with
                             // sha1(salt+pw+salt), and Sa stores that second sha1 rather than the
                             // raw salt. The same statement also zeroes twofa and nulls
                             // twofa_token.
                             db.executeUpdate("UPDATE `users_pw` SET  `Password` = sha2( concat(sha1(sha1('"+safePw+"')),sha1('"+salt+safePw+salt+"')) ,256)" 
                                          + " ,`Sa`=sha1('"+salt+safePw+salt+"')" 
                                          + " ,`LastChanged`=UTC_TIMESTAMP()"
                                          +  " ,`twofa`=0"
                                          +  " ,`twofa_token`=NULL"
                                          + " WHERE `UID` ='" + safeId + "'  ;");
                            // Widerelogin is set on every session row for this UID, after the
                            // password row is updated.
                            db.executeUpdate("update `session` set `Widerelogin`=1 where `UID`='"+safeId+"'");     
                            // Commit, logging and the header message run only if both updates
                            // returned without throwing.
                            AppHelper.commitChanges(request, settings, db);
                            AppHelper.logActivity(request, settings, db, AppHelper.translatePlain(settings,"Change") +" "+ AppHelper.translatePlain(settings,"Password") +" " +AppHelper.translatePlain(settings,"for") +" " + AppHelper.translatePlain(settings, settings.getUserLabel()) + ": " + ID);
                            settings.setHeaderBuffer("Password for " + settings.getUserLabel() + ": " + ID + " Changed");
                        } catch (SQLException e) {
                            // SQL failures are logged with the last query and this servlet's info
                            // name.
                            AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
                        } catch (Exception e) {
                            settings.setFooterBuffer( e.getMessage());
                        }                  
                        // The reply is appended whether the reset succeeded or failed.
                        AppHelper.appendReply(replyContainer, settings, null);
                  break;
            default:  //Show Form
                // The validator rejects submission when the password field's password_score
                // attribute is below 50.
                AppHelper.appendScript(replyContainer, "<script type=\"text/javascript\">\t  pU.ps."+scriptName+".Validate=function()\n"
                            + "{\n"
                            + "if($('#"+scriptName+"NPassword').attr('password_score')<50)  {alert('The password is not strong enough');return false;}\n"                        
                            + "\t\treturn true;\n"
                            + "}\n"
                            + "</script>");
                // rpMode 4 makes the submitted form take the reset branch.
                AppHelper.appendHiddenFields(replyContainer,settings,scriptName,new String[]{"rpMode","4","validator","pU.ps."+scriptName+".Validate"});
                AppHelper.appendScript(replyContainer,"<div class=\"callout callout-info\">          <p >"+AppHelper.translateText(settings, "Password should be at least 8 characters long. ") 
                                    +"<br/>"
                                    +AppHelper.translateText(settings,"It should contain at least one CAPITAL letter, one small letter, one NUMBER, and  one special character. ")
                                    +"<br/>"
                                    +AppHelper.translateText(settings,"Special characters such as ")+"<code> , . [ ] { } ! @ # $ % ^ * ( ) - _ + ; : </code>"+AppHelper.translateText(settings,"can be used")+"</p>"
                                    + "</div>");
                AppHelper.appendUserPicker(replyContainer,settings,"userpicker","ID",AppHelper.translateText(settings, settings.getUserLabel())+"-ID");
                // The input name Pword and id scriptName+NPassword must match readParamValue above
                // and the validator's selector.
                AppHelper.appendCategoryPickerWithValue(replyContainer,settings,AppHelper.translateText(settings, "New Password"),"<input class=\"form-control\" onblur=\"checkPasswordVal(this,'span."+scriptName+"complexity')\" onkeyup=\"checkPasswordVal(this,'span."+scriptName+"complexity')\" name=\"Pword\" type=\"text\" id=\""+scriptName+"NPassword\" "+AppHelper.formDisableAttrs()+" required /> <span class=\""+scriptName+"complexity default\"></span>");
                AppHelper.defaultDataEntryFormFooter(replyContainer, settings,scriptName);
                break;
        } 
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translateText(settings,"Reset")+" "+settings.getUserLabel()+" "+AppHelper.translateText(settings, "Password"), replyContainer,mode );
    }

    // Escapes a value for use inside a single-quoted MySQL string literal
    private static String escapeSql(String value) {
        // Backslashes are doubled, then single quotes are doubled, e.g. a'b\ becomes a''b\\.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
    
    @Override
    public String getServletInfo() {
        // This name is also passed to the SQL error logger in renderPage.
        return "Admin_UserResetPass";
    }

}
