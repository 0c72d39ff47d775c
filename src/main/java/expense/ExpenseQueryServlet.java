/*
 * Provides the expense list page through the DataQueryServlet framework. handleAction checks
 * module access and hands a page size of 10, the servlet name and a fixed title to the base class,
 * in place of the dataSourceId, modulePath and pageTitle it receives. getCoreSql builds the SELECT
 * from selectEditablePrepayments using the caller's location choice, the session's allowed
 * locations, a user restriction and an ordering flag. getFields lists the columns with their
 * labels and type codes.
 */
package expense;

import app.db.DbConnector;
import app.error.RowValues;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DefaultReport;
import app.query.DataQueryServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@WebServlet(
        name = "Fin_ExpenseView_Query",
        urlPatterns = { "/Fin_ExpenseView_Query", "/Fin_ExpenseView_Query.jsp"}
)
public class ExpenseQueryServlet extends DataQueryServlet {

/**
*
* @param request servlet request
     * @param response servlet response
     * @param output output buffer
     * @param sdb database connector
     * @param sess settings in current session
     */
    @Override
    public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output, DbConnector sdb, SessionSettings sess,
                               int dataSourceId, final String modulePath, final String pageTitle, String scriptName, String sourceTable)
{
    // The value 10 is passed in the base call's position after sess, where the incoming
    // dataSourceId would otherwise go.
    int rows = 10;
    final String servletName = "Fin_ExpenseView_Query";
    final String fixedTitle = "View Expenses";

        // The module check runs before the base class handles the request.
        AppHelper.checkModuleAccess(request,sess,sdb,"11",true);
    return super.handleAction(request,response,output,sdb,sess,rows,servletName,
            fixedTitle,scriptName, sourceTable);
}

    /**
     *  Builds the expense listing query, limited by location and user access.
     * @param request servlet request
     * @param output output buffer
     * @param sdb database connector
     * @param sess settings in current session
     * @return the select statement
     */
    @Override
    public String getCoreSql(HttpServletRequest request, StringBuilder output, DbConnector sdb, SessionSettings sess, String sourceTable){
        String mainSql = "";
        final String branchID = AppHelper.locationFilter(request,sess,sdb);
        Map<String, String> param = new HashMap<>();
        // The location choice always goes under LocationID here, even when it is a comma list, and
        // the session's allowed list, when present, always goes under LocationIDs.
        if (AppHelper.isNotBlank(branchID)) {
            param.put("LocationID", branchID);
        }
        if (AppHelper.isNotBlank(sess.allowedLocations)) {
            param.put("LocationIDs", sess.allowedLocations);
        }
        // Without right 244 the list is limited to the caller's own expenses.
        if (!sess.isAccessAllowed(244)) {
            param.put("UserID", sess.getUserId() + "");
        }
        // The orderby flag is passed to selectEditablePrepayments, the same builder the details
        // page uses for a single expense.
        param.put("orderby", "1");

        mainSql = "SELECT " + DefaultReport.selectEditablePrepayments(sess.getSettingOrZero("ExpenseEditLimit"),param);

          return mainSql ;

    }
    /**
     *  Columns shown in the expense listing.
     * @param sdb database connector
     * @param sess settings in current session
     * @return the column definitions
     */
    @Override
    public List<RowValues> getFields(DbConnector sdb, SessionSettings sess, String sourceTable){
        // Each entry gives a query column, its display label and a type code.
        final List<RowValues> fieldNames_values = new ArrayList<>();
        fieldNames_values.add(new RowValues("ID", "ID","N"));
        fieldNames_values.add(new RowValues("DateTime", "Value Date","D"));
        fieldNames_values.add(new RowValues("DateTimeRegistered", "Date Written","D"));
        fieldNames_values.add(new RowValues("DateTimeRegistered_","Time Written","DT"));
        fieldNames_values.add(new RowValues("Currency", "Currency","T"));
        fieldNames_values.add(new RowValues("Amount", "Amount","NS"));
        fieldNames_values.add(new RowValues("FundFrom", "Source","N"));
        fieldNames_values.add(new RowValues("Beneficiary", "Beneficiary","T"));
        fieldNames_values.add(new RowValues("Purpose", "Purpose","T"));
        fieldNames_values.add(new RowValues("CategoryID", "CategoryID","N"));
        fieldNames_values.add(new RowValues("Category", "Category","T"));
        fieldNames_values.add(new RowValues("SubCategoryID", "SubCategoryID","N"));
        fieldNames_values.add(new RowValues("SubCategory", "SubCategory","T"));
        fieldNames_values.add(new RowValues("Approved", "Approved","B"));
        fieldNames_values.add(new RowValues("ApprovedBy", "Approved By","N"));
        fieldNames_values.add(new RowValues("DateApproved", "Date Approved","DT"));
        fieldNames_values.add(new RowValues("Comment", "Comment","T"));
        // The location column's label is built from the session's office-location label followed
        // by "ID".
        fieldNames_values.add(new RowValues("LocationID", sess.getOfficeLocationLabel() + "ID","N"));
        fieldNames_values.add(new RowValues("UserID", "Wriiten By","N"));

        return fieldNames_values;
    }




    @Override
    public String getServletInfo() {
        // The returned name matches the @WebServlet name.
        return "Fin_ExpenseView_Query";
    }

}
