/*
 * Shows one prepaid-expense record, looked up by the ID parameter, together with the expenses that
 * record is spread over. The record is queried through DefaultReport.selectPrepayments, and the
 * query is limited to the user's own records unless access right 244 is granted. A missing record
 * raises ConnectionException. Otherwise the record's fields are rendered as a table, and its
 * ExpenseIDs column drives a second query whose date and amount rows form a second table. Both
 * tables go to writeOutput.
 */
package expense;

import app.error.ConnectionException;

import app.session.SessionSettings;
import app.db.DbConnector;
import app.db.ResultSetWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

@WebServlet(name = "Fin_ExpensesViewPrePaymentDetails", urlPatterns = {
    "/Fin_ExpensesViewPrePaymentDetails", "/Fin_ExpensesViewPrePaymentDetails.jsp"
})
public class PrePaymentDetailsServlet extends app.web2.BaseServlet {

    // SneakyThrows lets the checked ConnectionException thrown below leave this method without a
    // throws clause.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector db, SessionSettings settings) {

        // Session and module-access checks come before the record lookup.
        app.web2.AppHelper.checkSession(request, response, settings, db);
        app.web2.AppHelper.checkModuleAccess(request, settings, db, "232", true);

        // The script name is fetched but its return value is discarded.
        app.web2.AppHelper.getScriptName(request);
        StringBuilder output = new StringBuilder();

        // The mode does not change the content and is only passed to writeOutput.
        int mode = app.web2.AppHelper.getIntParam(request, "rpMode");

            String prepaidId =  app.web2.AppHelper.getStringParam(request, "ID");

            Map<String, String> expenseParams = new HashMap<>();
            expenseParams.put("ID", prepaidId);
            // Without access right 244 only the user's own records are visible
            if (!settings.isAccessAllowed(244)) {
                expenseParams.put("UserID", (settings.getUserId() + ""));
            }
            // The ExpenseEditLimit setting and the filter map are handed to selectPrepayments,
            // which produces the rest of the statement after SELECT.
            ResultSetWrapper rsExpense = db.query("SELECT " + app.web2.DefaultReport.selectPrepayments(
                settings.getSettingOrZero("ExpenseEditLimit"), expenseParams));
            // With no matching row, whether because of a wrong ID or the owner filter, the result
            // is refreshed and rendering stops with an exception.
            if (!rsExpense.next()) {
                rsExpense.refreshRows();
                throw new ConnectionException("Record not Found");
            }

                int expenseAutoApproved = settings.getExpenseAutoApproved() == 1 ? 1 : 0;
                // The numeric FundFrom column is shown as CASH for 0, BANK for 1 and PREPAYMENT
                // for any other value. Dates are formatted with the session's time-zone offset and
                // date format.
                app.web2.AppHelper.appendHtml(output, "<table class=\"table table-condensed table-striped\" >       \t\n<tr>"
                          + "<td>" + app.web2.AppHelper.translate(settings,"Prepaid-Expense ID") + ": </td>"
                        + "<td><span >   " + rsExpense.getString("ID") + "</span>"
                        + "</td>" + "</tr>    \n"
                        + "    \n"
                        + "<tr>"
                        + "<td>" + app.web2.AppHelper.translate(settings,"Amount:  ") + "</td>"
                        + "<td><span >   " + settings.getCurrencyHtmlEntityAt(rsExpense.getInt("Currency"))+" "+app.web2.AppHelper.formatAmount(rsExpense.getRoundedDouble("Amount"), 2) + "</span>"
                        + "</td>" + "</tr>"
                        + "<tr>"
                        + "<td>" + app.web2.AppHelper.translate(settings,"Source of fund") + ": </td>"
                        + "<td><span >" + (rsExpense.getInt("FundFrom") == 0 ? "CASH" : rsExpense.getInt("FundFrom") == 1 ? "BANK" : "PREPAYMENT") + "</span>"
                        + "</td>" + "    </tr>    \n"
                        + "    \n"
                        + "<tr>"
                        + "<td>" + app.web2.AppHelper.translate(settings,"Date of Prepayment") + ": </td>"
                        + "<td><span >   " + app.web2.AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), rsExpense.getString("DateTime"), rsExpense.getString("DateTimeRegistered_")) + "</span>"
                        + "</td>" + "    </tr>    \n"
                        + "<tr>"
                        + "<td>" + app.web2.AppHelper.translate(settings,"Date/Time Registered") + ": </td>"
                        + "<td><span >   " + app.web2.AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rsExpense.getString("DateTimeRegistered") + " " + rsExpense.getString("DateTimeRegistered_")) + "</span>"
                        + "</td>" + "    </tr>     \n"
                        + "   \n"
                        + "     <tr>"
                        + "       <td>Location ID:\n"
                        + "       </td>"
                        + "       <td>"
                        + "<span >  " + rsExpense.getString("OfficeLocation") + "</span>   \n"
                        + "       </td>"
                        + "     </tr>"
                        + "    \t      \n"
                        + "<tr>"
                        + "<td>Registered By:\n"
                        + "</td>"
                        + "<td><span > \n");
                // The registering user is shown as "id::full name", with the name looked up from
                // the session settings.
                app.web2.AppHelper.appendHtml(output, rsExpense.getString("UserID") + "::" + settings.getUserFullName(rsExpense.getInt("UserID")));
                // Beneficiary and purpose are free text and pass through escapeHtml before being
                // written into the page.
                app.web2.AppHelper.appendHtml(output, "</span> \n"
                        + "</td>    </tr>"
                        + "<tr>"
                        + "<td>Beneficiary:\n"
                        + "</td>"
                        + "<td><span>   " + app.web2.AppHelper.escapeHtml(rsExpense.getString("Beneficiary")) + "</span>"
                        + "</td>" + "    </tr>"
                        + "<tr>"
                        + "<td>Purpose:\n"
                        + "</td>"
                        + "<td><span>   " + app.web2.AppHelper.escapeHtml(rsExpense.getString("Purpose")) + "</span>"
                        + "</td>" + "    </tr>");

                app.web2.AppHelper.appendHtml(output, "</table> \n");

                app.web2.AppHelper.appendHtml(output, "<h3 class=\"underline\">Expense Spread Chart</h3><table class=\"table table-condensed table-striped\" >");

                app.web2.AppHelper.appendHtml(output,"<tr><th>Date</th><th>Amount</th></tr>    \n");

                // The record's ExpenseIDs value is placed directly inside the IN list, and each
                // matching row of `expensies` becomes one table row.
                ResultSetWrapper rsExpensies = db.query("SELECT `DateTime`,`DateTimeRegistered_`,`Amount`,`Currency`  from `expensies` where `ID` in (" + (rsExpense.getString("ExpenseIDs")) + ")");
                while (rsExpensies.next()) {
                    app.web2.AppHelper.appendHtml(output, "<tr><td>" + app.web2.AppHelper.formatDate(settings.timeZoneOffset, settings.getDateFormat(), rsExpensies.getString("DateTime"), rsExpensies.getString("DateTimeRegistered_")) + " </td>"
                            + "<td>" + settings.getCurrencyHtmlEntityAt(rsExpensies.getInt("Currency")) + " " + app.web2.AppHelper.formatAmount(rsExpensies.getRoundedDouble("Amount"), 2) + "</td>" + "</tr>    \n");
                }
                rsExpensies.refreshRows();


                app.web2.AppHelper.appendHtml(output, "</table> \n");

            // The outer result is refreshed only after its ExpenseIDs value has been used for the
            // second query.
            rsExpense.refreshRows();
        // Delegate final HTML output generation
        app.web2.AppHelper.writeOutput(request, response, db, settings,
                app.web2.AppHelper.translate(settings, "View Prepaid-Expense Details"), output, mode);
    }

    @Override
    public String getServletInfo() {
        return "Fin_ExpensesViewPrePaymentDetails";
    }

}
