/*
 * Serves a receipt list through the shared data-query base class. handleAction pins the data
 * source id, module path and page title, checks module access, and then hands control to the base
 * class. The getCoreSql and getFields overrides supply the receipt SQL and the column list. The
 * SQL is narrowed by the request's location filter, by the session's allowed locations, and to the
 * user's own receipts unless right 244 is granted.
 */
package app.sales;

import app.db.DbConnector;
import app.query.DataQueryServlet;
import app.error.RowValues;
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

@WebServlet(name = "Sales_ReceiptView_Query", urlPatterns = {"/Sales_ReceiptView_Query", "/Sales_ReceiptView_Query.jsp"})
public class SalesReceiptQuery extends DataQueryServlet {

    @Override
    public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output, DbConnector db,
            SessionSettings sessionSettings, int dataSourceId, String modulePath, String pageTitle, String scriptName, String sourceTable) {
        // The incoming dataSourceId, modulePath and pageTitle are always overwritten, so callers cannot pick another
        // query through this servlet.
        dataSourceId = 8;
        modulePath = "Sales_ReceiptView_Query";
        pageTitle = "View Receipts";
        // Runs before delegating, so the access check comes before any query work in the base
        // class.
        AppHelper.checkModuleAccess(request, sessionSettings, db, "17", true);
        return super.handleAction(request, response, output, db, sessionSettings, dataSourceId, modulePath, pageTitle, scriptName, sourceTable);
    }

    @Override
    public String getCoreSql(HttpServletRequest request, StringBuilder output, DbConnector db,
            SessionSettings sessionSettings, String sourceTable) {

        // Unlike the payment-methods page, a comma-separated value is not routed to LocationIDs
        // here. It always goes under LocationID.
        String lid = AppHelper.locationFilter(request, sessionSettings, db);
        Map<String, String> whereConds = new HashMap<>();
        if (AppHelper.isNotBlank(lid)) {           
                whereConds.put("LocationID", lid);           
        }
        // Both location keys can be present together. For example, lid "3" with allowed locations
        // "1,3" sets LocationID=3 and LocationIDs=1,3.
        if (AppHelper.isNotBlank(sessionSettings.allowedLocations)) {
            whereConds.put("LocationIDs", sessionSettings.allowedLocations);
        }
        // Without right 244, only receipts written by the current user are selected.
        if (!sessionSettings.isAccessAllowed(244)) {
            whereConds.put("UserID", sessionSettings.getUserId() + "");
        }
        // Requests ordering from the shared builder; the given sourceTable is not used here.
        whereConds.put("orderby", "1");
        // The builder returns the text after SELECT, so the keyword is prefixed here. A missing
        // ReceiptRevertionLimit setting is passed as zero.
        return "SELECT " + DefaultReport.buildReceiptQuery(sessionSettings.getSettingOrZero("ReceiptRevertionLimit"), false, false, whereConds, sessionSettings);
    }

    @Override
    public List<RowValues> getFields(DbConnector db, SessionSettings sessionSettings, String sourceTable) {
        // Each entry gives the result column, the caption shown to users and a type code. The
        // customer and location captions follow the session's configured labels.
        List<RowValues> fields = new ArrayList<>();
        fields.add(new RowValues("ID", "ID", "N"));
        fields.add(new RowValues("DateTime", "Value Date", "D"));
        fields.add(new RowValues("DateTimeWritten", "Date Written", "D"));
        fields.add(new RowValues("DateTimeWritten_", "Time Written", "DT"));
        fields.add(new RowValues("CustomerID", sessionSettings.getCustomerLabel() + " ID", "N"));
        fields.add(new RowValues("CustomerName", sessionSettings.getCustomerLabel() + " Name", "T"));
        fields.add(new RowValues("Currency", "Currency", "T"));
        fields.add(new RowValues("Amount", "Amount", "NS"));
        fields.add(new RowValues("PaymentMode", "Payment Mode", "N"));
        fields.add(new RowValues("Purpose", "Purpose", "T"));
        fields.add(new RowValues("CategoryID", "CategoryID", "N"));
        fields.add(new RowValues("Category", "Category", "T"));
        fields.add(new RowValues("SubCategoryID", "SubCategoryID", "N"));
        fields.add(new RowValues("SubCategory", "SubCategory", "T"));
        fields.add(new RowValues("BankAccID", "BankAccID", "N"));
        fields.add(new RowValues("BankBranch", "BankBranch", "T"));
        fields.add(new RowValues("RefNo", "RefNo", "T"));
        fields.add(new RowValues("BankDepositor", "Payer/Depositor", "T"));
        fields.add(new RowValues("BankPType", "Payment Type", "N"));
        fields.add(new RowValues("LocationID", sessionSettings.getOfficeLocationLabel() + " ID", "N"));
        fields.add(new RowValues("UserID", "Wriiten By", "N"));
        return fields;
    }

    @Override
    public String getServletInfo() {
        // Returns the same string as the @WebServlet name.
        return "Sales_ReceiptView_Query";
    }
}
