/*
 * Lists requisitions as a data query built on DataQueryServlet. handleAction checks module access
 * and then hands the base handler a fixed access id, this page's name and a title. getCoreSql
 * builds the SELECT from location, allowed-location and user conditions drawn from the request and
 * session. getFields names the result columns with their display labels and type codes.
 */
package requisition;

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

@WebServlet(name = "Fin_RequisitionView_Query", urlPatterns = {"/Fin_RequisitionView_Query", "/Fin_RequisitionView_Query.jsp"})
public class RequisitionViewQuery extends DataQueryServlet {

    @Override
    public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output, DbConnector db, SessionSettings session, int dataSourceId, String modulePath, String pageTitle, String scriptName, String sourceTable) {

        int accId = 11;
        String thisPage = "Fin_RequisitionView_Query";
        String viewTitle = "View Requisitions";
        AppHelper.checkModuleAccess2(request, session, db, "56,57,58,64", true);

        // The incoming dataSourceId, modulePath and pageTitle are replaced by 11, this page's name
        // and its title; scriptName and sourceTable pass through unchanged.
        return super.handleAction(request, response, output, db, session, accId, thisPage, viewTitle, scriptName, sourceTable);
    }

    @Override
    public String getCoreSql(HttpServletRequest request, StringBuilder output, DbConnector db, SessionSettings session, String sourceTable) {
        // The location filter is resolved against module ids 64 and 57; a blank result adds no
        // LocationID condition, so the listing is not narrowed by a single location.
        String loc = AppHelper.locationFilterValue(request, session, db, "64,57");
        Map<String, String> fixedConditions = new HashMap<>();

        if (AppHelper.isNotBlank(loc)) {
            fixedConditions.put("LocationID", loc);
        }

        if (AppHelper.isNotBlank(session.allowedLocations)) {
            fixedConditions.put("LocationIDs", session.allowedLocations);
        }
        // Users without access right 244 get a UserID condition set to their own id.
        if (!session.isAccessAllowed(244)) {
            fixedConditions.put("UserID", session.getUserId() + "");
        }

        fixedConditions.put("orderby", "1");

        // Amount is computed per row as Qty times UnitPrice, so Qty 3 at UnitPrice 2.50 gives
        // 7.50. The remaining columns and clauses come from DefaultReport.requisitionSelect
        // applied to the conditions map.
        return "SELECT (`Qty`*`UnitPrice`) as `Amount` , " + DefaultReport.requisitionSelect(fixedConditions);
    }

    @Override
    public List<RowValues> getFields(DbConnector db, SessionSettings session, String sourceTable) {
        // Each entry pairs a result column with a display label and a type code. "Amount" must
        // match the alias built in getCoreSql. The location and department labels come from the
        // session.
        List<RowValues> fields = new ArrayList<>();
        fields.add(new RowValues("ID", "ID", "N"));
        fields.add(new RowValues("DeadLine", "Dead Line", "D"));
        fields.add(new RowValues("DateTime", "Date Written", "D"));
        fields.add(new RowValues("DateTime_", "Time Written", "DT"));
        fields.add(new RowValues("Status", "Status", "B"));
        fields.add(new RowValues("Priority", "Priority", "N"));
        fields.add(new RowValues("Qty", "Qty", "NS"));
        fields.add(new RowValues("Qty", "Qty", "NS"));
        fields.add(new RowValues("Currency", "Currency", "T"));
        fields.add(new RowValues("UnitPrice", "UnitPrice", "N"));
        fields.add(new RowValues("Amount", "Amount", "NS"));

        fields.add(new RowValues("Description", "Description", "T"));
        fields.add(new RowValues("LocationID", session.getOfficeLocationLabel() + " ID", "N"));
        fields.add(new RowValues("UserID", "Wriiten By", "N"));
        fields.add(new RowValues("Requester", "Requester", "T"));
        fields.add(new RowValues("DeptID", session.getDepartmentLabel() + " ID", "N"));
        fields.add(new RowValues("Depts", session.getDepartmentLabel(), "T"));

        return fields;
    }

    @Override
    public String getServletInfo() {
        return "Fin_RequisitionView_Query";
    }

}
