/*
 * Shows and saves rows of the `api_access` table, and calls AppHelper.denyAccess for any user
 * whose ID is not 1. The rpMode parameter picks the branch: modes 1 to 3 add nothing, modes 4 and
 * 5 save, and any other value draws the edit form, which posts back with rpMode 5. With an ID
 * above zero the form is filled from the stored row. With ID 0 it shows a freshly made key and
 * secret instead. Both branches write into one buffer that writeOutput sends, and they pass
 * messages through the session's header and footer buffers.
 */
package accessapi;

import app.session.SessionSettings;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import app.error.ConnectionException;

import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.UUID;

@WebServlet(name = "EditAccessAPI", urlPatterns = {"/EditAccessAPI","/EditAccessAPI.jsp"})
public class EditAccessApiServlet extends BaseServlet{    
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings user) {
        // The session is checked before the user ID below is trusted.
        AppHelper.checkSession(request,response,user,db);
        if(user.getUserId()!=1){
            AppHelper.denyAccess();
        }
        StringBuilder ob = new StringBuilder();
        String docName = AppHelper.getScriptName(request);
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch(rpMode){    
            // These modes skip straight to writeOutput with an empty buffer.
            case 1:
            case 2:
            case 3:
                break;
            // In Java a switch matches by value, not position, so this default still serves every
            // rpMode other than 1 to 5, including a missing or zero mode.
            default: 
                /* Edit form */
                    int ID = AppHelper.getIntValue(request, "ID");
                    // rs stays null for a new record, and each field below then uses rs!=null to
                    // choose between stored values and blank defaults.
                    ResultSetWrapper rs = null;
                    if(ID>0){
                        rs = db.query("SELECT * FROM `api_access` where "
                            + " `id`=" + ID );
                        // When no row matches, the footer gets a "not found" message and the break
                        // leaves the switch, so no form is drawn.
                        if(!rs.next()){
                            user.setFooterBuffer(AppHelper.translate(user, "Record")+"  "+AppHelper.translate(user, "not found"));
                            rs.refreshRows();
                            break;
                        }
                    }
                    // The hidden rpMode of 5 sends the submitted form to the save branch.
                    AppHelper.appendFormOpen(ob,user, docName, new String[]{"rpMode", "5"});
                    AppHelper.appendReadOnlyTextInputWithId(ob, user, "ID", rs!=null?rs.getString("id"):"",AppHelper.translate(user, "Access Token ")+" ID", docName + "_ID");
                    // A new record starts as enabled, and an existing one shows as enabled only
                    // when its Status is exactly 1; the toggle submits "1" or "0".
                    AppHelper.appendToggleField(ob, user, "Status", "1", "0",rs!=null?rs.getInt("Status")==1:true,AppHelper.translate(user, "Status") + "(" + AppHelper.translate(user, "enable") + "/"
                                + AppHelper.translate(user, "disable") + ")", null);
                    AppHelper.appendHtml(ob,
                                "<div class=\"callout callout-info\">" +
                                "<p>" + AppHelper.translate(user, "Note that the attached "+user.getUserLabel()+" will not be able to login directly. So create/use dedicated "+user.getUserLabel()+" account for API access") + "</p>"+
                                "</div>"
                        );
                    // The picker stores the uid and shows the attached user's full name.
                    AppHelper.appendPicker(ob, user, "userpicker", "uid", rs!=null?rs.getString("uid"):"", AppHelper.translate(user, "Attached To") + " " + AppHelper.translate(user, user.getUserLabel()), rs!=null?user.getUserFullName(rs.getInt("uid")):"");
                    AppHelper.appendTextField(ob, user, "desc", rs!=null?rs.getString("desc"):"", AppHelper.translate(user, "Description"), 50);
                    // Only ID 0 reaches this block, so a negative ID skips both the lookup and the
                    // key fields and gives an empty form.
                    if(ID==0){
                        AppHelper.appendHtml(ob,
                            "<div class=\"callout callout-info\">" +
                                "<p>" + AppHelper.translate(user, "Take note of the key and secret as shown below. Once saved, the secret will no longer be shown anywhere else") + "</p>"+
                            "</div>" 
                        );
                        // The key is a random UUID string, and the save branch stores it as
                        // submitted.
                        AppHelper.appendReadOnlyTextInputWithId(ob, user, "api_key", UUID.randomUUID().toString(), AppHelper.translate(user, "Authentication Key"),docName+"api_key");
                        // The plain secret is shown only on this form; the insert keeps it solely
                        // as the output of SQL sha1() applied to it.
                        AppHelper.appendReadOnlyTextInputWithId(ob, user, "api_secret", AppHelper.sha1Hex(AppHelper.randomDigits(20)), AppHelper.translate(user, "Authentication Secret"),docName+"api_secret");
                    }
                    AppHelper.appendFormFooter(ob,user, docName);
                    if(rs!=null){
                        rs.refreshRows();
                    }                            
                break;
            case 4:
            case 5: /* Save record */
                try{
                    if (false) throw new SQLException();
                    // The CSRF token is verified before any submitted field is read.
                    AppHelper.verifyCsrfToken(request, db, user);
                    // An ID of zero selects the insert path below, and anything above zero updates
                    // that row.
                    ID = AppHelper.getIntParamOrZero(request, "ID");
                    String Status = AppHelper.getStringParam(request, "Status");
                    int appuserid = AppHelper.getIntParamOrZero(request, "uid");
                    String description = AppHelper.getStringParam(request, "desc");
                    String api_key = AppHelper.getStringParam(request, "api_key");
                    String api_secret = AppHelper.getStringParam(request, "api_secret");
                    // A missing or zero uid is rejected before any SQL runs.
                    if(appuserid==0){
                        throw new ConnectionException(AppHelper.translate(user, "Specify a user account"));
                    }
                    // User 1, the only account allowed on this page, cannot be attached to a
                    // token.
                    if(appuserid==1){
                        throw new ConnectionException(user.getUserLabel()+" ID 1 "+AppHelper.translate(user, "cannnot be used"));
                    }
                    String sql;
                    // The update changes only status, uid and description, so an existing key and
                    // secret hash stay as they are.
                    if(ID>0){
                        sql = "update `api_access` "
                                + " set `status`='" + Status +"',"
                                + " `uid`='" + appuserid +"',"
                                + " `desc`='" + description +"' "
                                + " where `id`="+ID+"";
                    }else{
                        sql = "insert into `api_access` "
                                + " set"
                                + "`status`='" + Status +"',"
                                + " `uid`='" + appuserid +"',"
                                + " `desc`='" + description +"', "
                                + " `api_key`='" + api_key +"', "
                                + " `api_secret`=sha1('" + api_secret +"') " ;
                    }
                    db.executeUpdate(sql);
                    if(ID==0){
                        // For an insert, the new row's ID is fetched so the log and header
                        // messages name the created record.
                        ID = db.fetchLastInsertId();
                    }
                    AppHelper.recordSubmission(request, db, user);
                    AppHelper.logActivity(request, user, db,
                        AppHelper.translateText(user, "Updated") + " "+ AppHelper.translateText(user, " Access API token") + " "+ AppHelper.translateText(user, "with") + " ID:" + ID);           
                    user.setHeaderBuffer("Specified "+" access API token with ID:"+ID+" Updated");
                }catch(SQLException ex){
                    // SQL errors are logged together with the last query, and any other
                    // exception's message goes to the footer.
                    AppHelper.logSqlError(db.getLastQuery(), ex, user, getServletInfo());
                }catch(Exception ex1){
                    user.setFooterBuffer(ex1.getMessage());
                }
                // A reply is appended whether the save succeeded or failed.
                AppHelper.appendReply(ob, user, null);                      
            break;
        }
        // Every path reaches this call, including the not-found break and modes 1 to 3.
        AppHelper.writeOutput(request, response, db, user, AppHelper.translate(user, "Edit")+" "+AppHelper.translate(user, "Access API Token"), ob,rpMode);
    }
            
    @Override
    public String getServletInfo() {
        return "EditAccessAPI";
    }
}
