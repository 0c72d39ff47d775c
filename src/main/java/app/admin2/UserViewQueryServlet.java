/*
 * Serves a user query page by overriding hooks of DataQueryServlet. handleAction fixes the module
 * id, path and title, checks module access, then hands off to the parent. getCoreSql builds the
 * user SELECT, limited by location. getFields lists the result columns with their display labels
 * and type codes.
 */
package app.admin2;

import app.web2.AppHelper;
import app.web2.DefaultReport;
import app.error.RowValues;
import app.db.DbConnector;
import app.session.SessionSettings;
import app.query.DataQueryServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@WebServlet(name = "Admin_UserView_Query", urlPatterns = {"/Admin_UserView_Query", "/Admin_UserView_Query.jsp"})
public class UserViewQueryServlet extends DataQueryServlet {

    // Ignores the incoming dataSourceId, modulePath and pageTitle, and passes fixed values up
    // instead. The local moduleid fills the parent's dataSourceId slot.
    @Override
    public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output, DbConnector db, SessionSettings settings, int dataSourceId, String modulePath, String pageTitle, String scriptName, String sourceTable) {
         int moduleid = 19;
         modulePath="Admin_UserView_Query";
         // The title follows the configured user label, so a label of "Member" gives "View
         // Member".
         pageTitle="View "+settings.getUserLabel();
        // The access check with codes "152,21" runs before delegation, so the parent's work always
        // comes after it.
        AppHelper.checkModuleAccess2(request, settings, db, "152,21", true);
        return super.handleAction(request, response, output, db, settings, moduleid, modulePath, pageTitle, scriptName, sourceTable);
    }

    @Override
    public String getCoreSql(HttpServletRequest request, StringBuilder output, DbConnector db, SessionSettings settings, String sourceTable) {
        String strLocationFilter=  AppHelper.locationFilterValue(request, settings, db, "21");
       // Holds at most two keys. LocationID is the single location picked in the request for code
       // "21". LocationIDs is the session's allowed list. Either or both may be absent, so the map
       // can be empty.
       Map conditions = new HashMap();
                  if (AppHelper.isNotBlank(strLocationFilter)) {
                    conditions.put("LocationID", strLocationFilter);
        };   
                 if( AppHelper.isNotBlank(settings.allowedLocations)) {
                conditions.put("LocationIDs", settings.allowedLocations);
                }
         // The report helper returns the text that follows the SELECT keyword, so the keyword is
         // added here.
         return "SELECT " +DefaultReport.selectUsersWithPasswords(conditions);
    }

    @Override
    public List<RowValues> getFields(DbConnector db, SessionSettings settings, String sourceTable) {
                    // Each entry gives a column name, a display label and a one-letter type code
                    // (N, B, T or C). List order is entry order. The four ID labels and the
                    // department and location labels come from session settings.
                    List fields = new ArrayList();
        fields.add(new RowValues("UID", settings.getUserLabel() + " ID", "N"));
        fields.add(new RowValues("Enabled", "Status", "B"));
        fields.add(new RowValues("StaffID", settings.getStaffLabel() + " ID", "N"));
        fields.add(new RowValues("Designation", "Designation", "T"));
        fields.add(new RowValues("Sex", "Sex/Gender", "C"));
        fields.add(new RowValues("Title", "Title", "T"));
        fields.add(new RowValues("FirstName", "First Name", "T"));
        fields.add(new RowValues("MiddleName", "Middle Name", "T"));
        fields.add(new RowValues("LastName", "Last Name", "T"));
        fields.add(new RowValues("FullName", "Full Name", "T"));
        fields.add(new RowValues("MobileNumber", "Mobile Number", "T"));
        fields.add(new RowValues("ExMail", "Email Address", "T"));
        fields.add(new RowValues("DeptID", settings.getDepartmentLabel() + " ID", "N"));
        fields.add(new RowValues("Depts", settings.getDepartmentLabel(), "T"));
        fields.add(new RowValues("LocationID", settings.getOfficeLocationLabel() + " ID", "N"));
        fields.add(new RowValues("OfficeLocation", settings.getOfficeLocationLabel(), "T"));

        return fields;
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserView";
    }
}
