/*
 * Edits one pending manual scheduled payroll item. The default mode loads the row, only while its
 * Status is 0, with its staff member's name, and fills a form posting rpMode 5 with the current
 * values. A post in mode 4 or 5 validates the fields as the add page does and re-reads the chosen
 * item's type, mode and percent. It recomputes the amount for percent-based items, then updates
 * the row while it is still pending. Unlike the add page, the update runs as a single statement
 * without a transaction and leaves DateTime, Status, ScheduleID and UserID unchanged.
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

@WebServlet(name = "Fin_PayRollEditScheduleItem", urlPatterns = { "/Fin_PayRollEditScheduleItem", "/Fin_PayRollEditScheduleItem.jsp" })
public class EditPayrollScheduleItemServlet extends PayrollServletBase {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector con, SessionSettings session) {
        // Session and module "504" access are checked before any request data is used.
        AppHelper.checkSession(request, response, session, con);
        AppHelper.checkModuleAccess(request, session, con, "504", true);

        String mAction = AppHelper.getScriptName(request);

        StringBuilder mHtmlBuilder = new StringBuilder();
        int mMode = AppHelper.getRpMode(request, "rpMode");

        // Modes 1 to 3 render nothing, 4 and 5 save, and anything else shows the prefilled form.
        switch (mMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    if (false) throw new SQLException();

                    // get and check input
                    int recordId = AppHelper.getIntValue(request, "ID");
                    // effectiveTs is an SQL expression: the database's UTC time by default, or the
                    // quoted TransDate string when one is posted. It is written to both Date and
                    // Date_.
                    String effectiveTs = "UTC_TIMESTAMP()";

                    if (AppHelper.isNotNullString(AppHelper.getParamValue(request, "TransDate")) && AppHelper.isNotBlankText(AppHelper.getParamValue(request, "TransDate"))) {
                        effectiveTs = "'" + AppHelper.getDateTimeParam(request, session, "TransDate") + "'";
                    }
                    
                    

                    int staffId = AppHelper.getIntValue(request, "StaffID");

                    int itemId = AppHelper.getIntValue(request, "ItemID");
                    double itemAmount = AppHelper.getDoubleValue(request, "Amount");
                    int itemQty = AppHelper.getIntValue(request, "Qty");
                    // The remark is trimmed and cut to 200 characters, matching the textarea
                    // limit.
                    String noteText = AppHelper.truncateText(AppHelper.getTrimmedParam(request, "Remark"), 200);

                    // A zero staff or item ID, or item 1, is refused, and the generic catch shows
                    // the message in the footer.
                    if (staffId == 0) {
                        throw new ConnectionException(session.getStaffLabel() + " was not specified");
                    }
                    if (itemId == 0) {
                        throw new ConnectionException("Payroll Item was not provided");
                    }
                    if (itemId == 1) {
                        throw new ConnectionException("Payroll Item was not provided");
                    }

                    // Type, Mode and Percent are re-read from the chosen item, so picking a
                    // different item also changes the row's type and mode.
                    ResultSetWrapper itemRec = con.query("SELECT * FROM `payrollitems`  where `ID`=" + itemId);
                    itemRec.next();
                    float itemPercent = itemRec.getRoundedFloat("Percent");
                    int itemType = itemRec.getInt("Type");
                    int itemCalcMode = itemRec.getInt("Mode");
                    // A zero quantity is saved as 1.
                    if (itemQty == 0) {
                        itemQty = 1;
                    }
                    // Mode 0 keeps the typed amount and stores the percent as 0.
                    if (itemCalcMode == 0) {
                        itemPercent = 0;
                    }

                    // Mode 1 recomputes the amount from the staff member's current BasicSalary.
                    // For example, 10 percent of 25000 gives 10 / 100 * 25000 = 2500, and the
                    // posted amount is discarded.
                    if (itemCalcMode == 1) {
                        itemRec = con.query("select `BasicSalary` from `staff` where `ID`=" + staffId);
                        itemRec.next();
                        itemAmount = itemPercent / 100 * itemRec.getRoundedDouble("BasicSalary");
                    }
                    // This refreshes whichever result set is current, the item lookup or the staff
                    // lookup.
                    itemRec.refreshRows();

                    // The remark goes through quoteText. The Status=0 condition means a processed
                    // row matches nothing, yet the success message is still shown.
                    String updateSql = "update `payrollscheduleditems` SET "
                            
                            + " `StaffID` = '" + staffId + "'"
                            +" ,`Date`="+effectiveTs
                            +" ,`Date_`="+effectiveTs
                            
                            + " ,`ItemID` = '" + itemId + "'"
                            + " ,`Type` = '" + itemType + "'"
                            + " ,`Mode` = '" + itemCalcMode + "'"
                            + " ,`Amount` = '" + itemAmount + "'"
                            + " ,`Percent` = '" + itemPercent + "'"
                            + " ,`Qty` = '" + itemQty + "'"
                            + " ,`Remark` = '" + quoteText(noteText) + "'"
                            + " where `Status`=0 and `ID`=" + recordId;
                    // The update is a single statement with no transaction around it.
                    con.executeUpdate(updateSql);
                    AppHelper.logActivity(request, session, con, AppHelper.translateWord(session, "Update") + " " + AppHelper.translateWord(session, "PayRoll") + " " + AppHelper.translateWord(session, "Scheduled") + " " + AppHelper.translateWord(session, "Item") + " " + AppHelper.translateWord(session, "with") + " ID:" + recordId);
                    session.setHeaderBuffer("PayRoll Scheduled Item with ID:" + recordId + "  Updated");

                } catch (SQLException ex) {
                    // SQL errors are logged with the last query under this servlet's name, and
                    // other exceptions, including validation messages, are shown in the footer.
                    AppHelper.logSqlErrorNamed(con.getLastQuery(), ex, session, getServletInfo());
                } catch (Exception ex) {
                    session.setFooterBuffer(ex.getMessage());
                }
                AppHelper.appendReply(mHtmlBuilder, session, null);
                break;
            default:
                // The record ID comes from the request that opened the edit page.
                int recordId = AppHelper.getIntValue(request, "ID");
                // The implicit join needs a staff row, and only pending rows are selected.
                ResultSetWrapper entRec = con.query("SELECT `payrollscheduleditems`.* ,concat(`FirstName`,' ',`LastName`) as `StaffName`   FROM `payrollscheduleditems`,`staff`  where `payrollscheduleditems`.`StaffID`=`staff`.`ID` and `payrollscheduleditems`.`Status`=0 and `payrollscheduleditems`.`ID`=" + recordId);
                entRec.next();
                //Write the HTML IF
                AppHelper.writeFormOpen(mHtmlBuilder, session, mAction, "rpMode", "5");
                AppHelper.appendReadOnlyTextInput(mHtmlBuilder, session, "ID", entRec.getString("ID"), "ID");
                
                // The date field is prefilled by joining the Date and Date_ columns with a space
                // and parsing the result with the session's time zone offset.
                AppHelper.addDateTimeField(mHtmlBuilder, session, "TransDate", AppHelper.parseDateTimeLocal(session.timeZoneOffset,entRec.getString("Date")+" "+entRec.getString("Date_")), "Date/Time", true);
                
               
                // The staff picker is prefilled with the stored staff ID and the joined name.
                AppHelper.appendPickerField(mHtmlBuilder, session, "staffpicker", "StaffID", entRec.getString("StaffID"),session.getStaffLabel(), entRec.getString("StaffName"), new String[0]);
                AppHelper.writeLabeledFormGroupStart(mHtmlBuilder, session, "PayRoll Item");
                AppHelper.appendHtml(mHtmlBuilder, "    <select class=\"form-control\" required name=\"ItemID\" onchange=\"if(getcomboattr(this,'Mode')==1)$('#" + mAction + "AmountLabel').hide(); else $('#" + mAction + "AmountLabel').show();\" >"
                        + "<option Mode=\"1\" value=\"\">" + AppHelper.translatePhrase(session, "Select") + "</option>");
                ResultSetWrapper entRec2 = con.query("SELECT * FROM `payrollitems` where `ID`>1");
                while (entRec2.next()) {
                    String selectx = "";
                    // The option whose ID matches the stored ItemID is marked selected, so the
                    // form reopens on the current item.
                    if (entRec.getInt("ItemID") == entRec2.getInt("ID")) {
                        selectx = "selected";
                    }
                    AppHelper.appendHtml(mHtmlBuilder, "<option " + selectx + " Mode=\"" + entRec2.getInt("Mode") + "\" value=\"" + entRec2.getString("ID") + "\">" + AppHelper.escapeHtml(entRec2.getString("Name")) + " : " + (entRec2.getInt("Mode") == 1 ? "Percent Based" : "Direct Amount") + "</option>");
                }
                entRec2.refreshRows();
                AppHelper.appendHtml(mHtmlBuilder, "    </select>");
                AppHelper.closeFormGroup(mHtmlBuilder, session);

                // Unlike the add form, this div starts visible, even for percent-based items,
                // until the selection changes.
                AppHelper.appendHtml(mHtmlBuilder, "<div id=\"" + mAction + "AmountLabel\" >");
                AppHelper.appendAmountInput(mHtmlBuilder, session, "Amount", entRec.getRoundedDouble("Amount"), session.getCurrencyHtmlEntity(), AppHelper.translatePhrase(session, "Amount"), false, mAction);

                AppHelper.appendHtml(mHtmlBuilder, "</div>");
                AppHelper.appendNumberField(mHtmlBuilder, session, "Qty", entRec.getString("Qty"), AppHelper.translatePhrase(session, "Quantity"), true);
                // The stored remark is HTML-escaped before it is placed in the textarea.
                AppHelper.appendTextArea(mHtmlBuilder, session, "Remark", AppHelper.escapeHtml(entRec.getString("Remark")), AppHelper.translatePhrase(session, "Remark"), null, false, "rows", "3", "maxlength", "200");
                AppHelper.writeScriptBlock(mHtmlBuilder, session, mAction);
                // The main row stays open until every prefilled field has been written.
                entRec.refreshRows();
        }
        //Write The Page Header
        AppHelper.writeOutput(request, response, con, session, AppHelper.translatePhrase(session, "Edit Manually Entered Payroll-Scheduled-Item"), mHtmlBuilder, mMode);

    }

    @Override
    public String getServletInfo() {
        return "Fin_PayRollEditScheduleItem";
    }

    // Backslashes and single quotes are doubled for the single-quoted SQL literal, so O'Neil
    // becomes O''Neil. A null is returned as null and is written as the text null.
    private static String quoteText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
