/*
 * Shows one stock record and lets the user change its expiry date, in two steps chosen by the
 * rpMode request parameter. The default branch loads the record, shows its details and emits a
 * form whose hidden rpMode is 4. Submitting that form reaches the rpMode 4/5 branch, which checks
 * the CSRF token, loads the same record again with the same location filter, then updates the date
 * inside a transaction and logs it. Results and errors are passed through the session's header and
 * footer buffers. Every branch ends in one shared writeOutput call.
 */
package app.stock;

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

@WebServlet(name = "StockExpiryDateEdit", urlPatterns = {"/StockExpiryDateEdit", "/StockExpiryDateEdit.jsp"})
public class StockExpiryDateEditServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnection, SessionSettings mysession) {
        // These session and module access checks run before the switch, so every branch below
        // comes after them.
        AppHelper.checkSession(request, response, mysession, dbConnection);
        AppHelper.checkModuleAccess(request, mysession, dbConnection, "252", true);
        AppHelper.checkModuleAccess2(request, mysession, dbConnection, "102,103", true);

        // Reused as the form target and as the prefix of the read-only field id, so the form posts
        // back to the same address it was served from.
        String fileName = AppHelper.getScriptName(request);
        // Query String
        String sql = "";
        // Buffer for the page HTML
        StringBuilder innerHtml = new StringBuilder();


        // Values 1 to 5 have their own cases; any other value falls to the default branch, which
        // builds the edit form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            // Modes 1 to 3 add nothing to innerHtml, so only the page title and frame are written.
            case 1:
            case 2:
            case 3:
                break;
            // Mode 4 is what the form from the default branch posts; mode 5 is handled the same
            // way.
            case 4:
            case 5:
                try {
                    AppHelper.checkCsrfToken(request, dbConnection, mysession);
                    // Data retrieval and validation
                    
                    String stockID = AppHelper.getIdParam(request, "SUID");
                    // An empty value means the expiry date is cleared and stored as NULL.
                    String expiryDate = AppHelper.dateParamOrEmpty(request, mysession, "ExpireDate_");
                    // An empty id throws here, so in this branch the filter map below always
                    // contains StockID.
                    if (AppHelper.isEmptyValue(stockID)) {
                        throw new ConnectionException("Stock Record Not Found");
                    }
                    // Existence check
                    Map<String, String> duplicateCheckFieldMap = new HashMap<>();
                    if (AppHelper.isNotEmptyValue(stockID)) {
                        duplicateCheckFieldMap.put("StockID", stockID);
                    }
                    // Restrict to the user's location unless access 102 is granted
                    if (!mysession.hasAccess(102)) {
                        duplicateCheckFieldMap.put("LocationID", "" + mysession.getLocationId());
                    }
                    // The filter map is passed to DefaultReport.stockQuery, which supplies the
                    // rest of the statement. With the location entry present, a record from
                    // another location counts as not found.
                    sql = "SELECT " + DefaultReport.stockQuery(duplicateCheckFieldMap);
                    ResultSetWrapper resultset = dbConnection.executeQuery(sql);
                    // refreshRows is called on the not-found exit and again after a successful
                    // update.
                    if (!resultset.next()) {
                        resultset.refreshRows();
                        throw new ConnectionException("The Specified Stock Record Not Found");
                    }
                    // Start a new database transaction
                    dbConnection.beginTransaction();

                    // Becomes the SQL value: the word NULL for a blank field, otherwise the date
                    // wrapped in single quotes. The same text is used in the log and in the
                    // success message, so they show NULL or the quoted date.
                    String stringVal = "NULL";
                    if (AppHelper.isEmptyValue(expiryDate)) {
                        stringVal = "NULL";
                    } else {
                        stringVal = ("'" + expiryDate + "'");
                    }
                    // The update matches on ID alone; the location restriction relies on the
                    // existence check above.
                    sql = "UPDATE `stocks` SET `ExpireDate_` = " + stringVal + " " + " WHERE `ID` =" + stockID + " ";
                    // Execute the update query
                    dbConnection.executeUpdate(sql);
                    dbConnection.executeUpdate(sql);
                    // Record the transaction change
                    AppHelper.recordChange(request, dbConnection, mysession);
                    // Commit the transaction
                    if (!dbConnection.commitTransaction()) {
                        throw new ConnectionException(dbConnection.getLastError());
                    }
                    // Success message & Execution Log
                    AppHelper.logActivity(request, mysession, dbConnection, AppHelper.translatePlain(mysession, "Changed") + " " + AppHelper.translatePlain(mysession, "Expiry") + " " + AppHelper.translatePlain(mysession, "Date") + " " + AppHelper.translatePlain(mysession, "of") + " " + AppHelper.translatePlain(mysession, "Stock") + " ID: " + stockID + " " + AppHelper.translatePlain(mysession, "to") + " :" + stringVal);
                    mysession.setHeaderBuffer("Expiry Date of Stock ID: " + stockID + " has been changed to :" + stringVal);
                    resultset.refreshRows();
                } catch (SQLException ex) {
                    // SQL errors are logged under the servlet's name and set no footer message.
                    AppHelper.logSqlErrorNamed(dbConnection.getConnection(), ex, mysession, getServletInfo());
                } catch (Exception ex) {
                    // The logged sql is whichever statement was last assigned: empty, the SELECT
                    // or the UPDATE, depending on where the failure happened.
                    mysession.setFooterBuffer(ex.getMessage());
                    AppHelper.logSqlStatement(mysession, sql);
                }
                // Adds the messages set above to the page body, which has no form in this branch.
                AppHelper.appendMessages(innerHtml, mysession, null);
                break;
            default:
                // Data retrieval
                String stockID = AppHelper.getIdParam(request, "ID");
                // ID takes precedence and SUID is the fallback, so the page opens both from links
                // with ID and from posts with SUID.
                if (AppHelper.isEmptyValue(stockID)) {
                    stockID = AppHelper.getIdParam(request, "SUID");
                }

                Map<String, String> duplicateCheckFieldMap = new HashMap<>();
                // If neither parameter is present, StockID is absent and the first row the query
                // returns is shown.
                if (AppHelper.isNotEmptyValue(stockID)) {
                    duplicateCheckFieldMap.put("StockID", stockID);
                }

                if (!mysession.hasAccess(102)) {
                    duplicateCheckFieldMap.put("LocationID", "" + mysession.getLocationId());
                }
                ResultSetWrapper resultset = dbConnection.executeQuery("SELECT " + DefaultReport.stockQuery(duplicateCheckFieldMap));
                // No matching row leaves innerHtml empty apart from the footer message set below.
                if (!resultset.next()) {
                    // Prepare the message to the user
                    mysession.setFooterBuffer("Record Not Found");
                    resultset.refreshRows();
                    break;
                }
                // form Header
                AppHelper.appendFormHeader(innerHtml, mysession, fileName, new String[]{"rpMode", "4"});
                // Text values are HTML-escaped and units are formatted to two decimals; the row
                // labels for product, supplier, warehouse and location come from the session.
                AppHelper.appendHtml(innerHtml, ""
                        + "<table class=\"table table-condensed table-striped\"><tbody>"
                        + "<tr><td>" + AppHelper.translate(mysession, "Expiry Date") + "</td><td>" + AppHelper.escapeHtml(resultset.getString("ExpireDate")) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translate(mysession, "Days To Expire") + "</td><td>" + AppHelper.escapeHtml(resultset.getString("DaysToExpire")) + "</td></tr>"
                        + "<tr><td>" + mysession.getProductLabel() + "</td><td>" + AppHelper.escapeHtml(resultset.getString("Product")) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translate(mysession, "Units In Stock") + "</td><td>" + AppHelper.formatNumber(resultset.getDoubleValue("UnitsInStock"), 2) + "</td></tr>"
                        + "<tr><td>" + mysession.getSupplierLabel() + "</td><td>" + AppHelper.escapeHtml(resultset.getString("Supplier")) + "</td></tr>"
                        + "<tr><td>" + mysession.getWareHouseLabel() + "</td><td>" + AppHelper.escapeHtml(resultset.getString("WareHouse")) + "</td></tr>"
                        + "<tr><td>" + mysession.getOfficeLocationLabel() + "</td><td>" + AppHelper.escapeHtml(resultset.getString("OfficeLocation")) + "</td></tr>"
                        + "</tbody>"
                        + "</table>");

                AppHelper.appendHtml(innerHtml, "<hr class=\"clear\" width=\"100%\" />");
                // Field name SUID is the parameter the update branch reads as the stock id.
                AppHelper.appendReadOnlyField(innerHtml, mysession, "SUID", resultset.getString("ID"), "Stock ID", fileName + "_ID");
                // The stored date is converted using the session's time zone offset to pre-fill
                // the field, whose name ExpireDate_ matches the parameter read on submit.
                AppHelper.appendEditableDateField(innerHtml, mysession, "ExpireDate_", AppHelper.formatFieldValue(mysession.timeZoneOffset, resultset.getString("ExpireDate_"), ""), "", "New Expiry Date", false);
                AppHelper.appendSubmitButtons(innerHtml, mysession, fileName);
                break;
        }

        // Every branch, including modes 1 to 3 and the not-found case, ends here with the current
        // rpMode.
        AppHelper.writeOutput(request, response, dbConnection, mysession, AppHelper.translate(mysession, "Change Stock Expiry Date"), innerHtml, rpMode);
    }

    @Override
    public String getServletInfo() {
        // Also used as the name in SQL error logging.
        return "StockExpiryDateEdit";
    }
}
