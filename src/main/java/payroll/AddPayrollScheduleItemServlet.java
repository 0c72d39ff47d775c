/*
 * Adds one manual scheduled payroll item for a staff member, to be picked up by the next batch
 * payroll schedule preparation. With rpMode 4 or 5 it reads the posted fields and looks up the
 * chosen payroll item for its type, mode and percent. For percent-based items it derives the
 * amount from the staff member's basic salary, then inserts a pending row inside a transaction and
 * logs the addition. Modes 1 to 3 render nothing, and any other mode builds the entry form. All
 * output collects in one StringBuilder that writeOutput sends at the end.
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

@WebServlet(name = "Fin_PayRollAddScheduleItem", urlPatterns = { "/Fin_PayRollAddScheduleItem", "/Fin_PayRollAddScheduleItem.jsp" })
public class AddPayrollScheduleItemServlet extends PayrollServletBase {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector con, SessionSettings session) {
        // The session and access to module "504" are checked before any request data is read or
        // any query runs.
        AppHelper.checkSession(request, response, session, con);
        AppHelper.checkModuleAccess(request, session, con, "504", true);
        // mAction serves as the form action and as the prefix of the amount div id, so the
        // dropdown script can find that div.
        String mAction = AppHelper.getScriptName(request);

        StringBuilder mHtmlBuilder = new StringBuilder();
        int mMode = AppHelper.getRpMode(request, "rpMode");

        // Modes 1 to 3 leave the builder empty, 4 and 5 save the posted form, and every other
        // value shows the entry form.
        switch (mMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // effectiveTs holds an SQL expression rather than a value. It defaults to the
                    // database's current UTC time, or becomes the quoted TransDate string when one
                    // was posted, and is spliced unquoted into both Date and Date_.
                    String effectiveTs = "UTC_TIMESTAMP()";
                    if (AppHelper.isNotNullString(AppHelper.getParamValue(request, "TransDate")) && AppHelper.isNotBlankText(AppHelper.getParamValue(request, "TransDate"))) {
                        effectiveTs = "'" + AppHelper.getDateTimeParam(request, session, "TransDate") + "'";
                    }
                    int staffId = AppHelper.getIntValue(request, "StaffID");

                    int itemId = AppHelper.getIntValue(request, "ItemID");
                    double itemAmount = AppHelper.getDoubleValue(request, "Amount");
                    int itemQty = AppHelper.getIntValue(request, "Qty");
                    // The remark is trimmed and cut to 200 characters, the same limit as the
                    // textarea's maxlength.
                    String noteText = AppHelper.truncateText(AppHelper.getTrimmedParam(request, "Remark"), 200);

                    // A zero StaffID is refused; the ConnectionException is caught by the generic
                    // handler below and its message is shown in the footer.
                    if (staffId == 0) {
                        throw new ConnectionException(session.getStaffLabel() + " was not specified");
                    }
                    if (itemId == 0) {
                        throw new ConnectionException("Payroll Item was not provided");
                    }
                    // Item ID 1 is refused just like 0, and the form's dropdown only lists IDs
                    // above 1, so item 1 cannot be scheduled here.
                    if (itemId == 1) {
                        throw new ConnectionException("Payroll Item was not provided");
                    }

                    // The item's Percent, Type and Mode are copied onto the scheduled row rather
                    // than taken from the form.
                    ResultSetWrapper itemRec = con.query("SELECT * FROM `payrollitems`  where `ID`=" + itemId);
                    itemRec.next();
                    float itemPercent = itemRec.getRoundedFloat("Percent");
                    int itemType = itemRec.getInt("Type");
                    int itemCalcMode = itemRec.getInt("Mode");
                    // A zero quantity is stored as 1.
                    if (itemQty == 0) {
                        itemQty = 1;
                    }
                    // Mode 0 is a direct amount: the typed amount is kept and the percent is
                    // stored as 0.
                    if (itemCalcMode == 0) {
                        itemPercent = 0;
                    }

                    // Mode 1 replaces any typed amount with a percentage of the staff member's
                    // BasicSalary. For example, a percent of 7.5 and a salary of 40000 give 7.5 /
                    // 100 * 40000 = 3000.
                    if (itemCalcMode == 1) {
                        itemRec = con.query("select `BasicSalary` from `staff` where `ID`=" + staffId);
                        itemRec.next();
                        itemAmount = itemPercent / 100 * itemRec.getRoundedDouble("BasicSalary");
                    }
                    // This refreshes whichever result set itemRec holds last: the item lookup, or
                    // the staff lookup in mode 1.
                    itemRec.refreshRows();

                    // The insert and the form-submission record share this transaction. If
                    // commitSafely returns false, the connection's last errors are raised as the
                    // message.
                    con.beginTransaction();

                    // The ID comes from the payrollscheduleditem sequence and is read back after
                    // the insert. Status 0 and ScheduleID 0 leave the row pending and unattached,
                    // which is the only state the edit and delete servlets act on.
                    String insertSql = "INSERT INTO `payrollscheduleditems` SET `ID`=seq_next_val('payrollscheduleditem')"
                            + " ,`Date`=" + effectiveTs
                            + " ,`Date_`=" + effectiveTs
                            + " ,`DateTime`=UTC_TIMESTAMP()"
                            + " ,`DateTime_`=UTC_TIMESTAMP()"
                            + " ,`Status`=0"
                            + " ,`ScheduleID`=0"
                            + " ,`StaffID` = '" + staffId + "'"
                            + " ,`ItemID` = '" + itemId + "'"
                            + " ,`Type` = '" + itemType + "'"
                            + " ,`Mode` = '" + itemCalcMode + "'"
                            + " ,`Amount` = '" + itemAmount + "'"
                            + " ,`Percent` = '" + itemPercent + "'"
                            + " ,`Qty` = '" + itemQty + "'"
                            + " ,`Remark` = '" + quoteText(noteText) + "'" + " ,`UserID` = '" + session.getUserId() + "'";
                    con.executeUpdate(insertSql);
                    int insertedId = con.getLastSequenceInsertId();

                    // The submission is recorded before the commit, so it is saved or discarded
                    // together with the new row.
                    AppHelper.recordFormSubmission(request, con, session);
                    if (!con.commitSafely()) {
                        throw new ConnectionException(con.getLastErrors());
                    }
                    // Logging runs only after a successful commit, because a failed commit throws
                    // first.
                    AppHelper.logActivity(request, session, con, AppHelper.translateWord(session, "Added") + " " + AppHelper.translateWord(session, "PayRoll") + " " + AppHelper.translateWord(session, "Scheduled") + " " + AppHelper.translateWord(session, "Item") + " " + AppHelper.translateWord(session, "with") + " ID:" + insertedId);
                    session.setHeaderBuffer("PayRoll Scheduled Item with ID:" + insertedId + "  Added");

                } catch (SQLException ex) {
                    // SQL errors are logged with the last query under this servlet's name. Other
                    // exceptions, including the validation messages above, go to the footer. In
                    // both cases appendReply then writes the response.
                    AppHelper.logSqlErrorNamed(con.getLastQuery(), ex, session, getServletInfo());
                } catch (Exception ex) {
                    session.setFooterBuffer(ex.getMessage());
                }
                AppHelper.appendReply(mHtmlBuilder, session, null);
                break;
            default:
                //Write the HTML IF
                AppHelper.writeFormOpen(mHtmlBuilder, session, mAction, "rpMode", "4");
                AppHelper.appendHtml(mHtmlBuilder, "<div class=\"callout callout-info\"><p>" + AppHelper.translatePhrase(session, "When you add a scheduled item, it will be used when the next  Batch-Payroll-Schedule-Preparation is executed") + "</p>"
                        + "</div>"
                );
                // The date field starts at the current local time, using the session's time zone
                // offset.
                AppHelper.addDateTimeField(mHtmlBuilder, session, "TransDate", AppHelper.formatDateTimeLocal(session.timeZoneOffset), "Date/Time", true);
                
                AppHelper.appendPickerField(mHtmlBuilder, session, "staffpicker", "StaffID", AppHelper.translatePhrase(session, session.getStaffLabel()));
                AppHelper.writeLabeledFormGroupStart(mHtmlBuilder, session, "PayRoll Item");
                // onchange reads the Mode attribute of the chosen option and hides the amount box
                // for Mode 1. The placeholder option carries Mode 1, so choosing it hides the box
                // too.
                AppHelper.appendHtml(mHtmlBuilder, "    <select class=\"form-control\" required name=\"ItemID\" onchange=\"if(getcomboattr(this,'Mode')==1)$('#" + mAction + "AmountLabel').hide(); else $('#" + mAction + "AmountLabel').show();\" >"
                        + "<option Mode=\"1\" value=\"\">" + AppHelper.translatePhrase(session, "Select") + "</option>");
                ResultSetWrapper entRec = con.query("SELECT * FROM `payrollitems` where `ID`>1");
                while (entRec.next()) {
                    AppHelper.appendHtml(mHtmlBuilder, "<option Mode=\"" + entRec.getInt("Mode") + "\" value=\"" + entRec.getString("ID") + "\">" + AppHelper.escapeHtml(entRec.getString("Name")) + " : " + (entRec.getInt("Mode") == 1 ? "Percent Based" : "Direct Amount") + "</option>");
                }
                entRec.refreshRows();
                AppHelper.appendHtml(mHtmlBuilder, "    </select>");
                AppHelper.closeFormGroup(mHtmlBuilder, session);

                // The amount div starts hidden because the placeholder, which counts as Mode 1, is
                // the first selection.
                AppHelper.appendHtml(mHtmlBuilder, "<div id=\"" + mAction + "AmountLabel\" style=\"display:none\">");
                AppHelper.appendAmountInput(mHtmlBuilder, session, "Amount", "", session.getCurrencyHtmlEntity(), AppHelper.translatePhrase(session, "Amount"), false, mAction);
                
                AppHelper.appendHtml(mHtmlBuilder, "</div>");
                AppHelper.appendNumberField(mHtmlBuilder, session, "Qty", "1", AppHelper.translatePhrase(session, "Quantity"), true);
                AppHelper.appendTextArea(mHtmlBuilder, session, "Remark", "", AppHelper.translatePhrase(session, "Remark"), null, false, "rows", "3", "maxlength", "200");
                AppHelper.writeScriptBlock(mHtmlBuilder, session, mAction);

        }
        //Write The Page Header
        AppHelper.writeOutput(request, response, con, session, AppHelper.translatePhrase(session, "Add Manual Payroll Scheduled Item"), mHtmlBuilder, mMode);

    }

    @Override
    public String getServletInfo() {
        return "Fin_PayRollAddScheduleItem";
    }

    // Backslashes and single quotes are doubled so the remark stays inside its single-quoted SQL
    // literal; O'Neil becomes O''Neil. A null is passed through and ends up in the string as the
    // text null.
    private static String quoteText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
