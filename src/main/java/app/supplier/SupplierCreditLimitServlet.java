/*
 * Shows and changes the credit limit of one supplier record. The request parameter rpMode picks
 * the path. Modes 4 and 5 check the CSRF token, write the submitted NewLimit to the suppliers row,
 * log the change and queue a message. Modes 1 to 3 add nothing to the output. Any other mode
 * builds a read-only summary of the row, followed by a form whose hidden rpMode of 5 sends the
 * edit back into the update path. Every path ends in one shared writeOutput call.
 */
package app.supplier;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Both the plain path and the .jsp path are mapped, so either URL reaches this servlet.
 */
@WebServlet(name = "Supp_EditCreditLimit", urlPatterns = {"/Supp_EditCreditLimit", "/Supp_EditCreditLimit.jsp"})
public class SupplierCreditLimitServlet extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest top, HttpServletResponse topResponse, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(top, topResponse, settings, db);
        AppHelper.checkModuleAccess2(top, settings, db, "247", true);
        String moduleScript = AppHelper.getScriptName(top);
        String sql = "";
        StringBuilder output = new StringBuilder();
        // The mode decides the branch below; the supplier ID is read once and used by both the
        // update and the display paths.
        int mode = AppHelper.getIntParam(top, "rpMode");
        String supplierId = AppHelper.getIdParam(top, "ID");
        switch (mode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    if (false) throw new SQLException();
                    // The token is checked before NewLimit is read, so a request with a bad token
                    // skips the update and ends in one of the catch blocks.
                    AppHelper.checkCsrfToken(top, db, settings);
                    // The submitted text passes through numericChars before the blank test. If
                    // nothing is left, for example when NewLimit is empty, a ConnectionException
                    // aborts the update.
                    String newLimit = AppHelper.numericChars(AppHelper.getParamText(top, "NewLimit"));
                    if (AppHelper.isBlank(newLimit)) {
                        throw new ConnectionException("New Limit not provided");
                    }
                    // The statement is built from the filtered limit and the ID parameter. For
                    // limit 500 and ID 12 it reads UPDATE `suppliers` SET `CreditLimit` = 500
                    // WHERE `ID` =12.
                    sql = "UPDATE `suppliers` SET `CreditLimit` = " + newLimit + " " + " WHERE `ID` =" + supplierId + " ";
                    db.executeUpdate(sql);
                    db.executeUpdate(sql);
                    // The submission is recorded and logged only after the update calls return
                    // without throwing.
                    AppHelper.recordFormSubmission(top, db, settings);
                    //activity logging
                    AppHelper.logActivity(top, settings, db, AppHelper.translateForLog(settings, "Changed") + " " + AppHelper.translateForLog(settings, "Credit") + " " + AppHelper.translateForLog(settings, "Limit") + " " + AppHelper.translateForLog(settings, "for") + " " + AppHelper.translateForLog(settings, settings.getSupplierLabel()) + " " + AppHelper.translateForLog(settings, "with") + " ID: " + supplierId + " " + AppHelper.translateForLog(settings, "New") + " " + AppHelper.translateForLog(settings, "Limit") + ": " + newLimit);
                    // The confirmation text goes into the header buffer and includes the supplier
                    // label, the ID and the new limit.
                    settings.setHeaderBuffer("Credit Limit for " + settings.getSupplierLabel() + " with ID: " + supplierId + " has been changed to :" + newLimit + "");
                } catch (SQLException e) {
                    // SQL failures are logged with the last query the connector ran and the name
                    // returned by getServletInfo.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
                } catch (Exception ex) {
                    // Other failures, such as the blank-limit case, put the exception message in
                    // the footer. The sql logged here is still empty if the failure came before
                    // the statement was built.
                    settings.setFooterBuffer(ex.getMessage());
                    AppHelper.logDebug(settings, (Object) sql);
                }
                // The reply is appended whether the update succeeded or failed, so the header or
                // footer buffer set above reaches the output.
                AppHelper.appendReply(output, settings, null);
                break;
            default:
                //disable initial fields
                ResultSetWrapper record = db.query("SELECT * FROM `suppliers` where `ID`=" + supplierId);
                record.next();
                AppHelper.appendString(output, "<table  class=\"table table-condensed table-striped\"><tr>" + "    <td>" + settings.getSupplierLabel() + " ID:</td>" + "    <td><span >   " + record.getString("ID") + "</span></td>" + "</tr>" + "<tr>" + "    <td>" + AppHelper.translate(settings, "Status") + ": </td>" + "    <td><span >");
                // Only a Status equal to 1 shows as Enabled; every other value shows as Disabled.
                if (AppHelper.equalsInt(record.getString("Status"), 1)) {
                    AppHelper.appendString(output, "Enabled");
                } else {
                    AppHelper.appendString(output, "Disabled");
                }
                // Free-text columns are HTML-escaped. Money columns are rounded, formatted and
                // prefixed with the currency entity. The date columns are written as stored.
                AppHelper.appendString(output, "</span>     </td></tr><tr>" + "    <td>" + AppHelper.translate(settings, "Contact Name") + ": </td>" + "    <td><span >  " + AppHelper.escapeHtml(record.getString("ContactName")) + "</span> </td>" + "</tr>" + "<tr>" + "    <td>" + AppHelper.translate(settings, "Company Name") + ": </td>" + "    <td><span >   " + AppHelper.escapeHtml(record.getString("CompanyName")) + "</span> </td>" + "</tr>" + "<tr>" + "    <td>" + AppHelper.translate(settings, "Address") + ": </td>" + "    <td><span >   " + AppHelper.escapeHtml(record.getString("Address")) + "</span> </td>" + "</tr>" + "<tr>" + "    <td>" + AppHelper.translate(settings, "State/Region") + ": </td>" + "    <td><span >   " + AppHelper.escapeHtml(record.getString("State_Region")) + "</span> </td>" + "</tr>" + "<tr>" + "    <td>" + AppHelper.translate(settings, "Country") + ": </td>" + "    <td><span >  " + AppHelper.escapeHtml(record.getString("Country")) + "</span> </td>" + "</tr>" + "\t\t\t\t      <tr>" + "    <td>" + AppHelper.translate(settings, "PhoneNumber") + ": </td>" + "    <td><span >   " + AppHelper.escapeHtml(record.getString("PhoneNumber")) + "</span>     </td>" + "</tr>" + "<tr>" + "    <td>" + AppHelper.translate(settings, "MobileNumber") + ": </td>" + "    <td><span >   " + AppHelper.escapeHtml(record.getString("MobileNumber")) + "</span>     </td>" + "</tr>" + "<tr>" + "    <td>" + AppHelper.translate(settings, "Email") + ": </td>" + "    <td><span >   " + AppHelper.escapeHtml(record.getString("Email")) + "</span>     </td>" + "</tr>" + "<tr>" + "    <td>" + AppHelper.translate(settings, "Website") + ": </td>" + "    <td><span >   " + AppHelper.escapeHtml(record.getString("Website")) + "</span>     </td>" + "</tr>" + "<tr>" + "    <td>&nbsp;</td>" + "    <td>&nbsp;</td>" + "</tr>" + "<tr>" + "    <td>" + AppHelper.translate(settings, "CreditLimit") + ": </td>" + "    <td><span >   " + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatMoney(record.getRoundedDouble("CreditLimit")) + "</span>                        </td>" + "</tr>" + "<tr>" + "    <td>" + AppHelper.translate(settings, "CurrentBal") + ": </td>" + "    <td><span >   " + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatMoney(record.getRoundedDouble("SCurrentBal")) + "</span>                        </td>" + "</tr>" + "<tr>" + "    <td>" + AppHelper.translate(settings, "LastTransDate") + ": </td>" + "    <td><span >   " + record.getString("LastTransDate") + "</span>     </td>" + "</tr>" + "<tr>" + "    <td>" + AppHelper.translate(settings, "Date Registered") + ": </td>" + "    <td><span >   " + record.getString("DateReg") + "</span>     </td>" + "</tr>" + "</table>  \n");
                //end of disabled fields
                AppHelper.appendHiddenParams(output, settings, moduleScript, new String[]{"rpMode", "5"});
                AppHelper.appendHiddenField(output, settings, "ID", record.getString("ID"), new String[0]);
                // The input starts with the current limit, formatted the same way as the summary
                // above it.
                AppHelper.appendAmountInput(output, settings, "NewLimit", AppHelper.formatMoney(record.getRoundedDouble("CreditLimit")), settings.getCurrencyHtmlEntity(), AppHelper.translate(settings, "New Credit Limit"), true, moduleScript, new String[]{"id", moduleScript + "NewLimit"});
                AppHelper.writeFormFooter(output, settings, moduleScript);
                record.refreshRows();
        }
        // The mode is passed on, so the output step can tell the display request from the update
        // reply.
        AppHelper.writeOutput(top, topResponse, db, settings, AppHelper.translate(settings, "Edit Credit Limit for specified " + settings.getSupplierLabel()), output, mode);
    }

    @Override
    public String getServletInfo() {
        // The same name appears in the WebServlet annotation and in the SQL error log call.
        return "Supp_EditCreditLimit";
    }
}
