/*
 * Deletes one pending manual scheduled payroll item. The default mode loads the row, only while
 * its Status is 0, joined to its staff member's name, looks up the item's name and mode, and shows
 * a read-only summary. That summary sits in a form posting rpMode 4 with deleteitem set. A post in
 * mode 4 or 5 that carries deleteitem checks the CSRF token, deletes the row by ID while it is
 * still pending, and logs the deletion. Output collects in one StringBuilder sent by writeOutput.
 */
package payroll;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Fin_PayRollDelScheduleItem", urlPatterns = { "/Fin_PayRollDelScheduleItem", "/Fin_PayRollDelScheduleItem.jsp" })
public class DeletePayrollScheduleItemServlet extends PayrollServletBase {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector con, SessionSettings session) {
        // Session and module "504" access are checked first, the same as in the add and edit
        // pages.
        AppHelper.checkSession(request, response, session, con);
        AppHelper.checkModuleAccess(request, session, con, "504", true);
        String mAction = AppHelper.getScriptName(request);

        StringBuilder mHtmlBuilder = new StringBuilder();
        int mMode = AppHelper.getRpMode(request, "rpMode");

        switch (mMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // Only a post that carries deleteitem does anything; without it this mode renders
                // an empty page.
                if (AppHelper.isNotNullString(AppHelper.getParamValue(request, "deleteitem"))) {
                    try {
                        if (false) throw new SQLException();
                        // The token check runs before the ID is read or any delete is issued.
                        AppHelper.checkCsrfToken(request, con, session);
                        int recordId = AppHelper.getIntValue(request, "ID");

                        // A zero ID is refused, and the generic catch below shows the message in
                        // the footer.
                        if (recordId == 0) {
                            throw new ConnectionException("Record number not provided");
                        }
                        // The Status=0 condition keeps processed items from being removed. When no
                        // row matches, no error is raised and the success message is still shown.
                        con.executeUpdate("delete from  `payrollscheduleditems`  where `Status`=0 and `ID`=" + recordId);
                        AppHelper.logActivity(request, session, con, AppHelper.translateWord(session, "Deleted") + " " + AppHelper.translateWord(session, "PayRoll") + " " + AppHelper.translateWord(session, "Scheduled") + " " + AppHelper.translateWord(session, "Item") + " " + AppHelper.translateWord(session, "with") + " ID:" + recordId);
                        session.setHeaderBuffer("PayRoll Scheduled Item with ID:" + recordId + "  Deleted");
                    } catch (SQLException ex) {
                        // SQL errors are logged with the last query under this servlet's name,
                        // other exceptions go to the footer, and appendReply writes the result
                        // either way.
                        AppHelper.logSqlErrorNamed(con.getLastQuery(), ex, session, getServletInfo());
                    } catch (Exception ex) {
                        session.setFooterBuffer(ex.getMessage());
                    }
                    AppHelper.appendReply(mHtmlBuilder, session, null);
                }
                break;
            default:
                // The ID comes from the request that opened the confirmation page.
                int recID = AppHelper.getIntValue(request, "ID");

                // The implicit join needs a matching staff row, and only pending rows (Status 0)
                // are selected.
                ResultSetWrapper entRec = con.query("SELECT `payrollscheduleditems`.* ,concat(`FirstName`,' ',`LastName`) as `StaffName`   FROM `payrollscheduleditems`,`staff`  where `payrollscheduleditems`.`StaffID`=`staff`.`ID` and `payrollscheduleditems`.`Status`=0 and `payrollscheduleditems`.`ID`=" + recID);
                entRec.next();

                //Write the HTML FORM
                AppHelper.appendHtml(mHtmlBuilder, "<form rpMode=\"4\"  action=\"Fin_PayRollDelScheduleItem.jsp\" method=\"post\" class=\"hideonprint \" targetcontainer=\"1\" >");

                // Hidden fields are written inside the form so they post together with the delete.
                AppHelper.writeHiddenFields(mHtmlBuilder, mAction, session);

                // The read-only ID input is what sends the record number back as the ID parameter.
                AppHelper.appendHtml(mHtmlBuilder, "<table class=\"table table-condensed table-striped\" >"
                        + "<tr><td>ID:</td><td><input type=\"text\"  name=\"ID\" value=\"" + recID + "\" readonly   /></td></tr>"
                        + "<tr><td>" + session.getStaffLabel() + ":</td><td>" + entRec.getString("StaffID") + " : " + entRec.getString("StaffName") + "</td></tr>"
                        + "<tr><td>" + AppHelper.translatePhrase(session, "PayRoll Item") + ": </td><td>"
                );

                // The item's name and mode are looked up separately, using the stored ItemID.
                ResultSetWrapper entRec2 = con.query("SELECT * FROM `payrollitems` where `ID`=" + entRec.getInt("ItemID"));
                entRec2.next();
                AppHelper.appendHtml(mHtmlBuilder, AppHelper.escapeHtml(entRec2.getString("Name")) + " : " + (entRec2.getInt("Mode") == 1 ? "Percent Based" : "Direct Amount"));
                entRec2.refreshRows();
                // Amount is shown as stored, not multiplied by Qty, and Percent is rounded to two
                // decimals.
                AppHelper.appendHtml(mHtmlBuilder, "    </select></td></tr>"
                        + "<tr><td>" + AppHelper.translatePhrase(session, "Amount") + ": </td><td>" + AppHelper.formatCurrencyValue(entRec.getString("Amount"), session.getCurrencyHtmlEntity()) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translatePhrase(session, "Percent") + ": </td><td>" + AppHelper.formatDecimal(entRec.getRoundedDouble("Percent"), 2) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translatePhrase(session, "Quantity") + ": </td><td>" + AppHelper.formatQuantity(entRec.getString("Qty")) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translatePhrase(session, "Remark") + ": </td><td>" + AppHelper.escapeHtml(entRec.getString("Remark")) + "</td></tr>"
                        + "</table><input name=\"deleteitem\" type=\"hidden\" value=\"1\" />"
                        + "<input type=\"submit\" class=\"btn btn-primary\"  value=\"DELETE\"    />"
                        + "</form>");
                // The main row stays open until every field has been written into the summary.
                entRec.refreshRows();
        }
        //Write The Page Header
        AppHelper.writeOutput(request, response, con, session, AppHelper.translatePhrase(session, "Delete Manually Entered Payroll-Scheduled-Item"), mHtmlBuilder, mMode);

    }

    @Override
    public String getServletInfo() {
        return "Fin_PayRollDelScheduleItem";
    }

}
