/*
 * Sends a short notification to one or more users. The default mode writes a form that posts back
 * with rpMode 4, holding a recipient picker and a message box with maxlength 200. Modes 4 and 5
 * read the recipients and message, prefix the sender's ID and name, and insert one
 * notificationqueue row per recipient in a single INSERT. Success sets a header message; errors go
 * to the footer or the SQL error log. Either way, a reply block is appended. Modes 1 to 3 add no
 * content.
 */
package app.mail;

import app.error.ConnectionException;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.db.DbConnector;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "IMail_quicknotice", urlPatterns = {"/IMail_quicknotice", "/IMail_quicknotice.jsp"})
public class QuickNoticeServlet extends BaseServlet {

    /**
     * Compose a quick notice form.
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
            SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "46", true);
        // variables
        String qrystr = "";
        String CurrPage = AppHelper.getScriptName(request);
        StringBuilder Txt = new StringBuilder();
        int rp_mode = AppHelper.getRpMode(request, "rpMode");
        switch (rp_mode) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
            case 5:
                try {
                    if (false) throw new SQLException();

                    String Receipts_ID = AppHelper.getParamText(request, "RID");
                    // The message is read through getLimitedText with the same 200 limit as the
                    // form field.
                    String body = AppHelper.getLimitedText(request, "Message", 200);

                    // A blank recipient list or message throws ConnectionException. The general
                    // catch below turns it into a footer message, and nothing is inserted.
                    if (AppHelper.isBlank(Receipts_ID)
                            || AppHelper.isBlank(body)) {
                        throw new ConnectionException(
                                "Either Message  or recievers not provided");
                    }
                    // The sender prefix is added before escaping, so the whole stored text, such
                    // as "From :7 - <full name> ::: hi", passes through escapeSqlString.
                    body = AppHelper.escapeSqlString("From :" + session.getUserId() + " - " + session.getTitleFullName() + " ::: " + body);
                    String qrry = "insert into `notificationqueue`(`UserID`,`Message`,`DetailsLink`) VALUES ";
                    // Each comma-separated entry is trimmed and parsed as a long. For example, "3,
                    // 5" builds "(3,'…',''),(5,'…','')," with a trailing comma. A non-numeric
                    // entry throws before the update runs and ends up in the footer.
                    for (String mm : AppHelper.splitBy(",", Receipts_ID)) {
                        qrry += "(" + Long.parseLong(mm.trim()) + ",'" + body + "',''),";
                    }
                    // The trailing comma left by the loop is removed so the VALUES list ends
                    // cleanly.
                    db.executeUpdate(AppHelper.trimTrailing(qrry, ','));
                    //Update Buffer
                    session.setHeaderBuffer("Quick Notification Message  sent");
                } catch (SQLException ex) {
                    // Database failures are logged with the last executed query and this servlet's
                    // name.
                    AppHelper.logSqlError(db.getLastQuery(), ex, session, getServletInfo());
                } catch (Exception ex) {
                    session.setFooterBuffer(ex.getMessage());
                }
                // Appended after both success and failure, so the reply is built whatever the
                // outcome.
                AppHelper.appendReply(Txt, session, null);
                break;
            default:
                // The hidden rpMode of 4 makes the submitted form land in the sending branch.
                AppHelper.writeFormOpen(Txt, session, CurrPage, new String[]{
                    "rpMode", "4"});

                //Get ReceiversID 
                AppHelper.writeUserPicker(Txt, session, "userpicker", "RID", AppHelper.isNotBlank(AppHelper.getRequestValue(request, "RID"))
                        ? AppHelper.getParamValue(request, "RID") : "", AppHelper.translate(session, "Recipients"), true, new String[]{});

                //Set Message
                AppHelper.writeTextAreaField(Txt, session, "Message", "", AppHelper.translate(session, "Message"), null, true, new String[]{"rows", "2", "maxlength", "200"});
                // Adds the cancel and send buttons and closes the form opened above.
                AppHelper.writeSubmitControls(Txt, session, CurrPage, AppHelper.translate(session, "Cancel/Reset"),
                        AppHelper.translate(session, "Send")); // closing form tags  
                break;
        }
        // create page        
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Send Quick Notification Message"), Txt, rp_mode);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Matches the name given in the servlet annotation.
        return "IMail_quicknotice";
    }
}
