/*
 * Shows and saves one notice-board announcement row in the userannouncements table, chosen by the
 * rpMode request parameter. Modes 4 and 5 read the posted fields, then insert a new row or update
 * an existing one; modes 1 to 3 add nothing; any other mode builds the edit form, filled from the
 * row when an ID is given. The form posts rpMode 5 back to this servlet, so showing and saving
 * form a two-step cycle. Unless the session has access right 35, both the lookup and the update
 * only reach rows whose LocationID is the user's own location or 0.
 */
package app.admin3;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Coy_EditAnnounce", urlPatterns = {"/Coy_EditAnnounce","/Coy_EditAnnounce.jsp"})
public class ImageJob extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req,
                           HttpServletResponse resp,
                           DbConnector dbConnector,
                           SessionSettings sessionSettings) {

        // Session and module checks run before any parameter is read, so both branches below rely
        // on them.
        AppHelper.checkSession(req, resp, sessionSettings, dbConnector);
        AppHelper.checkModuleAccess(req, sessionSettings, dbConnector, "498", true);

        String baseFileName = AppHelper.getScriptName(req);
        StringBuilder pageContents = new StringBuilder();
        String sqlStatement;
        int rpMode = AppHelper.getIntParam(req, "rpMode");
        int primaryKeyValue;
        switch (rpMode) {
            case 4: case 5:
                try {
                    if (false) throw new SQLException();
                    AppHelper.checkSubmission(req, dbConnector, sessionSettings);
                    // An empty or null location filter becomes 0, which both WHERE clauses accept
                    // for every location.
                    String LocationID = AppHelper.locationFilter(req, sessionSettings, dbConnector);
                    if(LocationID==null || LocationID.isEmpty())
                    {
                        LocationID="0";
                    }
                    int ID=AppHelper.getIntParam(req,"ID");
                    String ShowFrom = AppHelper.getDateParam(req,sessionSettings,"ShowFrom");
                    String ShowTo = AppHelper.getDateParam(req,sessionSettings,"ShowTo");
                    String Subject = AppHelper.getTextParam(req,"Subject");
                    String Body = AppHelper.getTextParam(req,"Body");
                    // A positive ID updates that row, and without right 35 the update only touches
                    // rows in the user's location or location 0; any other ID inserts a new row.
                    if (ID > 0) {
                        sqlStatement="update `userannouncements`  set`LocationID`="+AppHelper.parseIntSafe(LocationID)+","
                        +"`ShowFrom`='"+ShowFrom+"',"
                        +"`ShowTo`='"+ShowTo+"',"
                        +"`Subject`='"+Subject+"' ,"
                        +"`Body`='"+Body+"' "
                        +" where `ID`="+ID+(sessionSettings.isAccessAllowed(35)?"":" and (`LocationID`="+sessionSettings.getLocationId()+" OR `LocationID`=0)");
                    } else {
                        sqlStatement="insert into `userannouncements`  set`LocationID`="+AppHelper.parseIntSafe(LocationID)+","
                        +"`ShowFrom`='"+ShowFrom+"',"
                        +"`ShowTo`='"+ShowTo+"',"
                        +"`Subject`='"+Subject+"' ,"
                        +"`Body`='"+Body+"' ";
                    }
                    dbConnector.executeUpdate(sqlStatement);
                    // After an insert the generated key replaces the 0 ID, so the activity log and
                    // header message name the new row.
                    if(ID==0)
                    {
                        ID=dbConnector.fetchLastInsertId();
                    }

                    // The submission is recorded only after the write succeeds; an exception skips
                    // it and the log entry.
                    AppHelper.recordSubmission(req, dbConnector, sessionSettings);
                    AppHelper.logActivity(req, sessionSettings, dbConnector
                            , AppHelper.translate(sessionSettings, "Updated") + " " + AppHelper.translate(sessionSettings,sessionSettings.getCompanyLabel()) + " " + AppHelper.translate(sessionSettings, "Announcement") + " " + AppHelper.translate(sessionSettings, "with") + " ID:" + ID);

                    sessionSettings.setHeaderBuffer("Specified  "+sessionSettings.getCompanyLabel()+" announcement with ID:" + ID + " Updated");
                }  catch (SQLException e) {
                    // SQL failures are logged with the last query text, while other exceptions,
                    // including those from the checks above, show their message in the footer.
                    AppHelper.logSqlError(dbConnector.getLastQuery(), e, sessionSettings, getServletInfo());
                }catch (Exception e)
                {
                    sessionSettings.setFooterBuffer(e.getMessage());
                }

                // The reply is appended whether the save worked or failed, so the header or footer
                // message is still shown.
                AppHelper.appendReply(pageContents, sessionSettings, null);
                break;
            // These modes leave pageContents empty, and the page is written with only its title.
            case 1: case 2: case 3: break;
            default:
                ResultSetWrapper announcement = null;
                primaryKeyValue = AppHelper.getIntParam(req, "ID");
                if (primaryKeyValue > 0) {
                    // Without right 35, a row from another location is treated the same as a
                    // missing one.
                    announcement = dbConnector.query("SELECT * FROM `userannouncements` where  `ID`=" + primaryKeyValue+(sessionSettings.isAccessAllowed(35)?"":" and (`LocationID`="+sessionSettings.getLocationId()+" OR `LocationID`=0)"));
                    if (!announcement.next()) {
                        // A missing or out-of-reach row shows "Record not found" and stops before
                        // any form is built.
                        sessionSettings.setFooterBuffer(AppHelper.translateOrDefault(sessionSettings, "Record") + "  " + AppHelper.translateOrDefault(sessionSettings, "not found"));
                        announcement.refreshRows();
                        break;
                    }
                }
                // The hidden rpMode of 5 sends the submitted form into the save branch.
                AppHelper.appendHiddenFields(pageContents, sessionSettings, baseFileName, new String[]{"rpMode", "5"});
                
                // When no ID was given, announcement stays null and every field starts empty, so
                // saving inserts a new row.
                AppHelper.appendLocationField(pageContents,sessionSettings,announcement!=null?announcement.getString("LocationID"):"",null,"");
                
                AppHelper.appendReadOnlyTextInputWithId(pageContents,sessionSettings,"ID",announcement!=null?announcement.getString("ID"):"",AppHelper.translateOrDefault(sessionSettings, "Announcement")+" ID",baseFileName+"_ID");
                
                // Stored dates are shown shifted by the session's time zone offset.
                AppHelper.appendDateRange(pageContents,sessionSettings,"Show Duration","ShowFrom",announcement!=null?AppHelper.formatDateForZone(sessionSettings.timeZoneOffset,announcement.getString("ShowFrom")):"","ShowTo",announcement!=null?AppHelper.formatDateForZone(sessionSettings.timeZoneOffset,announcement.getString("ShowTo")):"",true);
                
                AppHelper.appendTextField(pageContents,sessionSettings,"Subject",announcement!=null?AppHelper.escapeHtml(announcement.getString("Subject")):"",AppHelper.translateOrDefault(sessionSettings, "Subject"));
                
                // The body textarea limits input to 500 characters over 3 rows; stored text is
                // HTML-escaped before display.
                AppHelper.appendTextAreaField(pageContents,sessionSettings,"Body",announcement!=null?AppHelper.escapeHtml(announcement.getString("Body")):"",AppHelper.translateOrDefault(sessionSettings, "Content"),null,true,new String[]{"maxlength","500","rows","3"});
                
                AppHelper.appendFormFooter(pageContents, sessionSettings, baseFileName);

                // Rows are released only after every field has been read.
                if (announcement != null) {
                    announcement.refreshRows();
                }
                break;
        }
        // The title joins translated words with the company label, and rpMode is passed along to
        // the output step.
        AppHelper.writeOutput(req, resp, dbConnector, sessionSettings, new StringBuilder().append(AppHelper.translateOrDefault(sessionSettings, "Edit")).append(" ").append(sessionSettings.getCompanyLabel()).append(" ").append(AppHelper.translateOrDefault(sessionSettings, "Notice Board Item")).toString(), pageContents, rpMode);
    }

    @Override
    public String getServletInfo() {
        // This name is also the source tag given to the SQL error log in the save branch.
        return "Coy_EditAnnounce";
    }
}
