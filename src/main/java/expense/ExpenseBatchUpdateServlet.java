/*
 * Approves or cancels a batch of expense records in one post. renderPage acts only for rpMode 4 or
 * 5. It cleans the ExpenseIDS list through toIdList and selects the matching rows using the edit
 * limit and optional user and location filters. Inside one transaction it then updates each row
 * whose Approved is still 0 and logs one activity per updated row. The Type and Comment values go
 * through escapeSqlLiteral before they enter the UPDATE text. A successful commit sets a header
 * message, other errors land in the footer or the SQL error log, and writeOutput runs in every
 * mode.
 */
package expense;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Fin_ExpenseBatchUpdate", urlPatterns = {"/Fin_ExpenseBatchUpdate","/Fin_ExpenseBatchUpdate.jsp" })


public class ExpenseBatchUpdateServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbUtil, SessionSettings settings ){

        AppHelper.initClientSession(request, response, settings, dbUtil);
        AppHelper.checkModuleAccess(request, settings, dbUtil, "200",true);
        AppHelper.getScriptName(request);
        StringBuilder outBuffer = new StringBuilder();
        // Modes 4 and 5 are the only ones that change data; any other mode writes out the empty
        // buffer.
        int iRpMode = AppHelper.getIntParam(request,"rpMode");

        switch (iRpMode) {
            case 4:
            case 5:
                try {
                    AppHelper.loadRequestSettings(request, dbUtil, settings);

                    // Doubled commas are collapsed and outer commas trimmed first, so ",12,,7,"
                    // reaches toIdList as "12,7"; toIdList throws on any non-numeric entry, which
                    // the generic catch below shows in the footer.
                    String ExpenseIdParameter = toIdList(AppHelper.trimChar(AppHelper.getParamString(request, "ExpenseIDS").replace(",,", ","), ','));

                    if (AppHelper.isBlank(ExpenseIdParameter)) {
                        throw new ConnectionException("No Expense record was specified");
                    }
                    String comment = AppHelper.getParamString(request, "Comment");
                    String approved = AppHelper.getParamString(request, "Type");
                    String Status = "";
                    // Only a Type of exactly "1" picks the approved label; any other value, empty
                    // included, picks the cancel label, while the raw Type value is what gets
                    // stored in Approved.
                    if (AppHelper.equalsSafe(approved, "1")) {
                        Status = "Approved";
                    } else {
                        Status = "Cancled";
                    }

                    ResultSetWrapper rsth;
                    Map<String, String> options = new HashMap<String, String>();
                    options.put("IDs", ExpenseIdParameter);
                    // Without right 244 the session user ID is added to the options given to the
                    // select builder, and without right 35 the location ID is added.
                    if (!settings.isAccessAllowed(244)) {
                        options.put("UserID", settings.getUserId() + "");
                    }
                    if (!settings.isAccessAllowed(35)) {
                        options.put("LocationID", settings.getLocationId() + "");
                    }

                    rsth = dbUtil.query("SELECT " + DefaultReport.selectEditablePrepayments(settings.getSettingOrZero("ExpenseEditLimit"), options));
                    // The transaction starts after the read, so the row updates below commit or
                    // fail as one.
                    dbUtil.beginTransaction();

                    while (rsth.next()) {
                        int intApproved = rsth.getInt("Approved");
                        // Only rows still at 0 are changed; rows already approved or canceled are
                        // skipped without an error, so resending the same IDs leaves them as they
                        // are.
                        if (intApproved == 0) {
                            dbUtil.executeUpdate("UPDATE `expensies` SET `Approved` = '" + escapeSqlLiteral(approved) + "' ," +
                                    "`DateApproved` = UTC_TIMESTAMP() ,"
                                    + "`ApprovedBy` = '" + settings.getUserId() + "',"
                                    + "`Comment` = '" + escapeSqlLiteral(comment) + "' "
                                    + " where `expensies`.`ID` ='" + rsth.getString("ID") + "'  ");

                            AppHelper.logActivity(request, settings, dbUtil, AppHelper.translateText(settings, Status) + " "
                                    + AppHelper.translateText(settings, "Expense") + " " +
                                    AppHelper.translateText(settings, "with") + " ID:" + rsth.getString("ID"));
                        }
                    }   //End of while loop for expenseids

                    rsth.refreshRows();
                    AppHelper.finishRequest(request, dbUtil, settings);

                    // commitSafely returns false instead of throwing; the last database errors are
                    // then thrown and end up in the footer.
                    if (dbUtil.commitSafely()) {
                        settings.setHeaderBuffer(AppHelper.translateWord(settings, "Specified") + " " + AppHelper.translateWord(settings, "Expense") + " " + AppHelper.translateWord(settings, "updated") + " " + AppHelper.translateWord(settings, "to") + ": " + AppHelper.translateWord(settings, Status));
                    } else {
                        throw new ConnectionException(dbUtil.getLastErrors());
                    }

                } catch (SQLException e) {
                    // SQL errors go to the error log with the failing query rather than to the
                    // footer.
                    AppHelper.logSqlError(dbUtil.getLastQuery(), e, settings, getServletInfo());
                } catch (Exception e) {
                    settings.setFooterBuffer(e.getMessage());
                }

                break;
        }
        AppHelper.writeOutput(request,response,dbUtil,settings, AppHelper.translateWord(settings,""), outBuffer, iRpMode );
    }

    // Normalises a comma separated list of numeric record IDs
    private static String toIdList(String value) throws ConnectionException {
        StringBuilder ids = new StringBuilder();
        // A null value yields an empty list, which renderPage reports as no record specified.
        if (value == null) {
            return "";
        }
        for (String part : value.split(",")) {
            String id = part.trim();
            if (id.isEmpty()) {
                continue;
            }
            int number;
            try {
                // Parsing to int and appending the number, not the text, leaves only canonical
                // integers: " 007 , 3" becomes "7,3", and a value outside int range fails like any
                // other bad entry.
                number = Integer.parseInt(id);
            } catch (NumberFormatException e) {
                throw new ConnectionException("Invalid Expense record was specified");
            }
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(number);
        }
        return ids.toString();
    }

    // Escapes a value for use inside a single-quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped so the added escape characters are not
        // doubled again; O'Brien becomes O\'Brien.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }


    @Override
    public String getServletInfo() {
        return "Fin_ExpenseBatchUpdate";
    }
}
