/*
 * Serves the user activity log through the shared data-query base class. handleAction checks
 * module access, then hands off to the base handler with a fixed mode and page name. getCoreSql
 * supplies the SELECT that DefaultReport builds from location filters only, and getFields
 * describes the returned columns with labels taken from the session settings.
 */
package app.admin2;

import app.db.DbConnector;
import app.error.RowValues;
import app.query.DataQueryServlet;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@WebServlet(name = "Admin_UserActivitylog_Query", urlPatterns = {"/Admin_UserActivitylog_Query", "/Admin_UserActivitylog_Query.jsp"})
public class ActivityLogQueryServlet extends DataQueryServlet{

   @Override
    public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output, DbConnector db, SessionSettings settings, int dataSourceId, String modulePath, String pageTitle,
            String scriptName, String sourceTable) {

        // Mode 3 and this page name are fixed here and passed to the base handler instead of the
        // dataSourceId and pageTitle given to this method. The title is built from the configured
        // user label.
        int rpMode = 3;
        String pageName = "Admin_UserActivitylog_Query";
        String viewTitle = settings.getUserLabel()+" Activity Log";
        
        // Access for module "23" is checked before any work is handed to the base class.
        AppHelper.checkModuleAccess(request, settings,db, "23", true);

        return super.handleAction(request, response, output, db, settings, rpMode, pageName, viewTitle, scriptName, sourceTable);
    }
    
    @Override
    public String getCoreSql(HttpServletRequest request, StringBuilder output, DbConnector db, SessionSettings settings,
            String sourceTable) {
        
       String locationId = AppHelper.locationFilter(request, settings, db);
               
        // Only non-blank filters go into the map, so with no location chosen and no
        // allowed-location list the report is built from an empty map. Unlike the page servlet, no
        // date, user, event, paging or ordering keys are added here.
        Map<String, String> reportSettings = new HashMap<>();

        if (AppHelper.isNotBlank(locationId))
            reportSettings.put("LocationID", locationId);

        if (AppHelper.isNotBlank(settings.allowedLocations))
            reportSettings.put("LocationIDs", settings.allowedLocations);

        String selectQr = "SELECT " + DefaultReport.buildActivityLogQuery(reportSettings);

        return selectQr;
    }
    

    @Override
    public List<RowValues> getFields(DbConnector db, SessionSettings settings, String sourceTable) {

        List<RowValues> fields = new ArrayList<>();

        // Each entry pairs a result column name with a display label and a type code. The
        // location, user and staff labels come from the settings, so they follow the configured
        // wording.
        fields.add(new RowValues("ID", "ID", "N"));
        fields.add(new RowValues("LocationID", settings.getOfficeLocationLabel()+" ID", "N"));
        fields.add(new RowValues("UserID", settings.getUserLabel()+" ID", "N"));
        fields.add(new RowValues("DateTime", "Date", "D"));
        fields.add(new RowValues("StartTime", "Start Time", "DT"));
        fields.add(new RowValues("FinishTime", "Finish Time", "DT"));
        fields.add(new RowValues("Duration", "Duration", "N"));
        fields.add(new RowValues("StaffName", settings.getStaffLabel()+"Name", "T"));
        fields.add(new RowValues("IP", "IP Address", "T"));
        fields.add(new RowValues("SystemName", "Browser/System", "T"));
        fields.add(new RowValues("Event", "Event", "T"));
        return fields;
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserView";
    }
}
