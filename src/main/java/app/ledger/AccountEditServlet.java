/*
 * Serves the edit form for one row of the `accounts` table and saves the submitted changes. With
 * rpMode 1 or 2 the body stays empty. Any other value except 4 or 5 reads the account by ID and
 * renders a form that posts back with rpMode 5. A post with rpMode 4 or 5 requires ID, Code and
 * Name, then updates the row, prepares the commit, logs the change and sets a confirmation in the
 * session header buffer. Every path ends in the same writeOutput call with one page title.
 */
package app.ledger;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Account_Edit", urlPatterns = {
    "/Account_Edit", "/Account_Edit.jsp"})
public class AccountEditServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request,
                           HttpServletResponse response,
                           DbConnector db,
                           SessionSettings settings) {
        // Session and module-access checks run first, before any parameter is read, whatever the
        // rpMode.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "509", true);

        String scriptName = AppHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        // rpMode picks the branch below: 4 and 5 both save, 1 and 2 add nothing to the body, and
        // every other value renders the form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            case 4:
            case 5:
                try {
                    if (false) throw new SQLException();
                    AppHelper.verifyCsrfToken(request, db, settings);
                    String ID = AppHelper.getStringParam(request, "ID"); //ID
                    String code = AppHelper.getStringParam(request, "Code");
                    String name = AppHelper.getStringParam(request, "Name");
                    // AccountGroup is read as an int and, unlike the three strings below, is never
                    // checked for a blank value.
                    int accountGroup = AppHelper.getIntValue(request, "AccountGroup");
         
                    // Each missing required value throws ConnectionException with a translated
                    // message. The generic catch below puts that message in the footer buffer, so
                    // the update is skipped but the reply is still written.
                    if (AppHelper.isBlank(ID)) {
                        throw new ConnectionException(AppHelper.translate(settings, "Record") + "-ID " + 
                            AppHelper.translate(settings, "not provided"));
                    } 
                    if (AppHelper.isBlank(code)) {
                        throw new ConnectionException(AppHelper.translate(settings, "Code") + " " + 
                            AppHelper.translate(settings, "not provided"));
                    }
                    if (AppHelper.isBlank(name)) {
                        throw new ConnectionException(AppHelper.translate(settings, "Account Name") + " " + 
                            AppHelper.translate(settings, "not provided"));
                    }                    
      
                    String sql = "update  `accounts` set " +
                            "`Code`='" + code + "'" +
                            ", `Name`='" + name + "'" +
                            ",`AccountGroup` ='" + accountGroup + "'" +
                            "  where `ID`='" + ID + "'";
                   
                    // The update, commit preparation, activity log and header message run in this
                    // order. An exception at any step skips the rest and lands in one of the catch
                    // blocks.
                    db.executeUpdate(sql);
                    AppHelper.prepareCommit(request, db, settings);
                    AppHelper.logActivity(request, settings, db, 
                        AppHelper.translateForLog(settings, "Updated") + " " +
                        AppHelper.translateForLog(settings, "Account") + " " +
                        AppHelper.translateForLog(settings, "with")+" ID:"+ID);
                    settings.setHeaderBuffer(
                        AppHelper.translate(settings, "Account") + " " +
                        AppHelper.translate(settings, "with") + " ID: " + ID + " " +
                        AppHelper.translate(settings, "updated"));
                } catch (SQLException e) {
                    // SQL failures are logged with the last executed query and this servlet's info
                    // string; no footer message is set for them.
                    AppHelper.logSqlError(db.getLastQuery(), e, settings, getServletInfo());
                } catch (Exception e){
                    settings.setFooterBuffer(e.getMessage());
                }
                // Runs after success and failure alike, so the reply carries whichever header or
                // footer message was set above.
                AppHelper.appendReply(sb, settings, null);
                break;
            case 1:
            case 2:

                break;

            default: {
                // The form branch reads the account once and uses rs for the ID field, the
                // preselected group, and the Code and Name values. rs is moved to its first row by
                // next() and kept until the buttons are written.
                String ID = AppHelper.getRawParam(request, "ID");
                ResultSetWrapper rs = db.query("SELECT * FROM `accounts` "
                    + "where `ID`='" + AppHelper.escapeSqlString(ID) + "'");
                rs.next();
                // The hidden rpMode of 5 sends a submit of this form into the save branch.
                AppHelper.appendFormOpen(sb, settings, scriptName, new String[]{"rpMode", "5"});
                AppHelper.appendReadOnlyField(sb, settings, "ID", rs.getString("ID"), "ID");
                
                AppHelper.writeLabeledFormGroupStart(sb, settings, 
                    AppHelper.translate(settings, "Account Group"));
                AppHelper.appendHtml(sb, "<select class=\"form-control\"  name=\"AccountGroup\" >");
                ResultSetWrapper rs1 = db.query("SELECT * FROM `accountgroups` order by `AccountType` asc");
                while (rs1.next()) {
                 // An option is marked selected when its group ID equals the account's
                 // AccountGroup, so the current group shows by default; options follow the query's
                 // AccountType order.
                 AppHelper.appendHtml(sb, "<option value=\"" + rs1.getString("ID") + "\" " +
                            (rs1.getInt("ID") == rs.getInt("AccountGroup") ? "selected" : "") + " >" + 
                            rs1.getString("AccountType") + " " + rs1.getString("GroupName") + "</option>");
                }
                rs1.refreshRows();
                AppHelper.appendHtml(sb, "</select>");
                AppHelper.appendFormGroupEnd(sb, settings);
  
                // Passes 10 as the length argument for the Code input.
                AppHelper.appendTextInputWithLength(sb, settings, "Code", 
                    rs.getString("Code"), AppHelper.translate(settings, "Code"), 10);
                AppHelper.appendTextField(sb, settings, "Name", 
                    rs.getString("Name"), AppHelper.translate(settings, "Account Name"));

                AppHelper.appendFormButtons(sb, settings, scriptName);
                rs.refreshRows();

            }
        }//end switch

        // The title is built from translated words, and the same rpMode that chose the branch is
        // passed through.
        AppHelper.writeOutput(request, response, db, settings,
                AppHelper.translate(settings, "Edit") + " " + AppHelper.translate(settings, "Account"), sb, rpMode);

    }

    @Override
    public String getServletInfo() {
        // Also passed to logSqlError as the source label when a save fails with an SQLException.
        return "Account_Edit";
    }

}
