/*
 * Lists notice-board announcements from the userannouncements table as a sortable HTML table, with
 * links to add a record or edit an existing one. renderPage runs the session and module checks
 * first, then branches on the integer rpMode request parameter. Values 1 to 5 add nothing to the
 * page body, and every other value builds the table. Whatever pageContents holds at the end is
 * passed to writeOutput together with a translated page title and the same rpMode.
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

@WebServlet(name = "Coy_ManAnnounce", urlPatterns = {"/Coy_ManAnnounce", "/Coy_ManAnnounce.jsp"})
public class FileCollector extends BaseServlet
{

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector dbConnector, SessionSettings sessionSettings)
    {

        AppHelper.checkSession(req, resp, sessionSettings, dbConnector);
        AppHelper.checkModuleAccess(req, sessionSettings, dbConnector, "498", true);

                

        String baseFileName = AppHelper.getScriptName(req);
        StringBuilder pageContents = new StringBuilder();
   
        // The mode decides whether the table is built; for modes 1 to 5 pageContents stays empty
        // and writeOutput receives only the title.
        int rpMode = AppHelper.getIntParam(req, "rpMode");
        switch (rpMode)
        {
            case 1: case 2: case 3: case 4: case 5: break;
        	
            default:
                // ID=0 opens the edit page for a new record; the same link is repeated after the
                // table so it appears at both ends of a long list.
                AppHelper.appendHtml(pageContents, "<p class=\"left\"><a href=\"Coy_EditAnnounce.jsp?_durl=1&ID=0\">" + AppHelper.translateOrDefault(sessionSettings, "Add Announcement") + "</a></p>");
                // Users with access right 35 see every row; others see only rows whose LocationID
                // is their own location or 0. The "where 1" base lets the optional clause begin
                // with "and". Rows come newest ShowFrom first.
                ResultSetWrapper announcements = dbConnector.query("select * from `userannouncements` where 1 "+(sessionSettings.isAccessAllowed(35)?"":" and (`LocationID`="+sessionSettings.getLocationId()+" OR `LocationID`=0)")+ " order by `ShowFrom` desc  ");
                // The last header comes from the session's office location label rather than a
                // translation, and heads the location column filled in each row.
                AppHelper.appendHtml(pageContents, new StringBuilder().append("<table class=\"advtablesorter table table-condensed table-striped  table-hover\"><thead><tr><th>S/N</th><th>").append(AppHelper.translateOrDefault(sessionSettings, "Last Updated")).append("</th>").append("<th>").append(AppHelper.translateOrDefault(sessionSettings, "Show From")).append("</th>").append("<th>").append(AppHelper.translateOrDefault(sessionSettings, "Show To")).append("</th>").append("<th>").append(AppHelper.translateOrDefault(sessionSettings, "Subject")).append("</th>").append("<th>").append(AppHelper.translateOrDefault(sessionSettings, "Content")).append("</th>").append("<th>").append(sessionSettings.getOfficeLocationLabel()).append("</th>").append("</tr>").append("</thead><tbody>").toString());
                // Counts displayed rows from 1 for the S/N column, independent of the record ID:
                // the third row shows 3 whatever its ID is.
                int serialNo = 0;
                while (announcements.next())
                {
                    serialNo++;

                    // The edit link carries the row's ID. All three dates go through the session
                    // time zone offset and date format. Subject and body are escaped. The location
                    // cell shows a name only when LocationID is above 0, so a row with 0 leaves it
                    // blank.
                    AppHelper.appendHtml(pageContents,new StringBuilder().append("<tr><td>").append(serialNo).append("<a title=\"Edit Annoucement Record\" href=\"Coy_EditAnnounce.jsp?_durl=1&ID=")
                            .append(announcements.getString("ID")).append("\"><i class=\"taskicon fa fa-pencil\"/></a></td>")
                            .append("<td>").append(AppHelper.formatDateTime(sessionSettings.timeZoneOffset,sessionSettings.getDateFormat(),announcements.getString("LastUpdate"))).append("</td>")
                            .append("<td>").append(AppHelper.formatDateTime(sessionSettings.timeZoneOffset,sessionSettings.getDateFormat(),announcements.getString("ShowFrom"))).append("</td>")                            
                            .append("<td>").append(AppHelper.formatDateTime(sessionSettings.timeZoneOffset,sessionSettings.getDateFormat(),announcements.getString("ShowTo"))).append("</td>")
                            .append("<td>").append(AppHelper.escapeHtml(announcements.getString("Subject"))).append("</td>")
                            .append("<td>").append(AppHelper.escapeHtml(announcements.getString("Body"))).append("</td>")
                            .append("<td>").append(announcements.getInt("LocationID")>0?sessionSettings.getLocationName(announcements.getInt("LocationID")):"").append("</td>")                          
                            .append("</tr>").toString());
                }
                // With zero rows the table still closes after its header, leaving an empty body.
                AppHelper.appendHtml(pageContents, "</tbody></table>");
                AppHelper.appendHtml(pageContents, "<p class=\"left\"><a href=\"Coy_EditAnnounce.jsp?_durl=1&ID=0\">" + AppHelper.translateOrDefault(sessionSettings, "Add Announcement") + "</a></p>");
                break;
            
        }
        
        // The title joins translated "Manage", the untranslated company label and translated
        // "Notice Board" with spaces.
        AppHelper.writeOutput(req, resp, dbConnector, sessionSettings, new StringBuilder().append(AppHelper.translateOrDefault(sessionSettings, "Manage")).append(" ").append(sessionSettings.getCompanyLabel()).append(" ").append(AppHelper.translateOrDefault(sessionSettings, "Notice Board")).toString(), pageContents, rpMode,false);

       
    }

    // Returns the same name the servlet annotation registers.
    @Override
    public String getServletInfo()
    {
        return "Coy_ManAnnounce";
    }
}
