/*
 * Deletes one storefront_config row, keyed by s_configid. The default mode loads the row for ID
 * and shows its ID, attached user and store name. Below them sits a confirmation form that posts
 * rpMode 4 with hidden revertjournal and ID fields. In modes 4 and 5, the row is deleted only when
 * revertjournal is present; the submission is then recorded, the activity logged and a header
 * message set.
 */
package storefront;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * @web.servlet name="SF_Del"
 * @web.servlet-mapping url-pattern="/SF_Del"   * 
 */
@WebServlet(name = "SF_Del", urlPatterns = {"/SF_Del", "/SF_Del.jsp"})
public class SfDelServlet extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sessionSettings) {
        AppHelper.checkSession(request, response, sessionSettings, db);
        AppHelper.checkModuleAccess(request, sessionSettings, db, "253", true);
        // ID is read once, before the switch, and both the confirmation view and the delete use
        // it.
        int ID = AppHelper.getIntArg(request, "ID");
        final String pagename = AppHelper.getScriptName(request);
        final StringBuilder output = new StringBuilder();
        ResultSetWrapper rs;
        final int rpMode = AppHelper.getReportMode(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                break;
            }
            case 4:
            case 5: {
                try {
                    if (false) {
                        throw (SQLException) null;
                    }
                    // Without revertjournal, modes 4 and 5 delete nothing and only append the
                    // status message.
                    if (AppHelper.isPresent(AppHelper.getParamText(request, "revertjournal"))) {
                        AppHelper.validateRequest(request, db, sessionSettings);
                        // The delete matches s_configid, the same key the confirmation view
                        // loaded.
                        String Result = "delete from `storefront_config` where `s_configid`=" + ID;
                        db.executeUpdate(Result);
                        AppHelper.recordSubmission(request, db, sessionSettings);
                        AppHelper.logActivity(request, sessionSettings, db, AppHelper.translateWord(sessionSettings, "Deleted") + " " + AppHelper.translateWord(sessionSettings, "Store Front") + " " + AppHelper.translateWord(sessionSettings, "with") + " ID:" + ID);
                        sessionSettings.setHeaderBuffer(AppHelper.translateText(sessionSettings, "Store Front") + " " + AppHelper.translateText(sessionSettings, "with") + " ID: " + ID + " " + AppHelper.translateText(sessionSettings, "Deleted"));
                    }
                } catch (SQLException se) {
                    AppHelper.logSqlErrorWith(db.getLastQuery(), se, sessionSettings, getServletInfo());
                } catch (Exception ex) {
                    sessionSettings.setFooterBuffer(ex.getMessage());
                }
                AppHelper.appendStatusMessage(output, sessionSettings, null);
                break;
            }

            default: {
                // next is called once, and the fields below are read from that first row.
                rs = db.query("SELECT * FROM `storefront_config` where `s_configid`=" + ID);
                rs.next();
                AppHelper.appendReadOnlyTextInput(output, sessionSettings, "ID", ID + "", "Storefront ID");
                // The user picker is prefilled with the stored s_UserID, and that user's full name
                // is shown beside it.
                AppHelper.appendPopupPicker(output, sessionSettings, "userpicker", "s_UserID", rs.getString("s_UserID"), AppHelper.translateText(sessionSettings, "System User"), true, false, sessionSettings.getUserFullName(rs.getInt("s_UserID")));
                AppHelper.appendTextInputMaxLength(output, sessionSettings, "s_StoreName", rs.getString("s_StoreName"), AppHelper.translateText(sessionSettings, "Store Name"), 200);
                
                rs.refreshRows();
                // The form posts to SF_Del.jsp, one of this servlet's mapped paths, with rpMode 4.
                AppHelper.appendOutput(output, "<form rpMode=\"4\" method=\"post\"  action=\"SF_Del.jsp\" targetcontainer=\"1\" >");
                AppHelper.appendFormFields(output, pagename, sessionSettings);
                // The hidden revertjournal and ID fields let the posted request pass the delete
                // check and name the row to delete.
                AppHelper.appendOutput(output, "<input  type=\"hidden\" name=\"revertjournal\" value=\"1\"/>" + "<input  type=\"hidden\" name=\"ID\" value=\"" + ID + "\"/>" + "<input class=\"btn btn-primary\" type=\"submit\" value=\"Delete\"/>");
                AppHelper.appendOutput(output, "</form>");
                break;
            }

        }
        AppHelper.writeOutput(request, response, db, sessionSettings, AppHelper.translateText(sessionSettings, "Delete") + " " + AppHelper.translateText(sessionSettings, "Store-Front"), output, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "SF_Del";
    }
}
