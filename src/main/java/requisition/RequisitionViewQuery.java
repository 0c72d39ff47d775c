package requisition;

import app.db.DbConnector;
import app.grid.FlexiGridHeader;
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
    public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder out, DbConnector db, SessionSettings session, int accessId, String pageName, String defaultTitle, String sqlCondition, String refer_url) {

        int accId = 11;
        String thisPage = "Fin_RequisitionView_Query";
        String pageTitle = "View Requisitions";
        AppHelper.checkModuleAccess2(request, session, db, "56,57,58,64", true);

        return super.handleAction(request, response, out, db, session, accId, thisPage, pageTitle, sqlCondition, refer_url);
    }

    @Override
    public String getCoreSql(HttpServletRequest request, StringBuilder out, DbConnector db, SessionSettings session, String cond) {
        String loc = AppHelper.locationFilterValue(request, session, db, "64,57");
        Map<String, String> fixedConditions = new HashMap<>();

        if (AppHelper.isNotBlank(loc)) {
            fixedConditions.put("LocationID", loc);
        }

        if (AppHelper.isNotBlank(session.allowedLocations)) {
            fixedConditions.put("LocationIDs", session.allowedLocations);
        }
        if (!session.isAccessAllowed(244)) {
            fixedConditions.put("UserID", session.getUserId() + "");
        }

        fixedConditions.put("orderby", "1");

        return "SELECT (`Qty`*`UnitPrice`) as `Amount` , " + DefaultReport.buildQueryWhere(session.getSettingOrZero("ExpenseEditLimit"), fixedConditions);
    }

    @Override
    public List<FlexiGridHeader> getFields(DbConnector db, SessionSettings session, String mode) {
        List<FlexiGridHeader> fields = new ArrayList<>();
        fields.add(new FlexiGridHeader("ID", "ID", "N"));
        fields.add(new FlexiGridHeader("DeadLine", "Dead Line", "D"));
        fields.add(new FlexiGridHeader("DateTime", "Date Written", "D"));
        fields.add(new FlexiGridHeader("DateTime_", "Time Written", "DT"));
        fields.add(new FlexiGridHeader("Status", "Status", "B"));
        fields.add(new FlexiGridHeader("Priority", "Priority", "N"));
        fields.add(new FlexiGridHeader("Qty", "Qty", "NS"));
        fields.add(new FlexiGridHeader("Qty", "Qty", "NS"));
        fields.add(new FlexiGridHeader("Currency", "Currency", "T"));
        fields.add(new FlexiGridHeader("UnitPrice", "UnitPrice", "N"));
        fields.add(new FlexiGridHeader("Amount", "Amount", "NS"));

        fields.add(new FlexiGridHeader("Description", "Description", "T"));
        fields.add(new FlexiGridHeader("LocationID", session.getOfficeLocationLabel() + " ID", "N"));
        fields.add(new FlexiGridHeader("UserID", "Wriiten By", "N"));
        fields.add(new FlexiGridHeader("Requester", "Requester", "T"));
        fields.add(new FlexiGridHeader("DeptID", session.getDepartmentLabel() + " ID", "N"));
        fields.add(new FlexiGridHeader("Depts", session.getDepartmentLabel(), "T"));

        return fields;
    }

    @Override
    public String getServletInfo() {
        return "Fin_RequisitionView_Query";
    }

}
