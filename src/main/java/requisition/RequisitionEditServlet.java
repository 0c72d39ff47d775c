/*
 * Edits a pending requisition owned by the signed-in user. Any rpMode other than 1 to 5 loads the
 * row matching the user, Status 0 and the ID, and renders an edit form that posts back with rpMode
 * 5. Modes 4 and 5 check the CSRF token and read the posted fields, with the session's name and
 * department filling a blank Requester or DeptID. They then run one UPDATE restricted to the same
 * user and Status 0. Modes 1 to 3 render nothing, and writeOutput sends every mode under the "Edit
 * Requisition" title.
 */
package requisition;

import app.error.ConnectionException;

import app.web2.AppHelper;
import app.web2.BaseServlet;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Fin_RequisitionEdit", urlPatterns = {"/Fin_RequisitionEdit", "/Fin_RequisitionEdit.jsp"})
public class RequisitionEditServlet extends BaseServlet {


    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.setScriptName(request, response, db, session);
        AppHelper.checkPageAccess(request, session, db, "56", true);
        String scriptName = AppHelper.getScriptName(request);

        StringBuilder reply = new StringBuilder();
        String query;

        int rpMode = AppHelper.getIntParam(request, "rpMode");

        // Modes 1 to 3 break at once, leaving reply empty.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:

                try {
                    if (false) throw new SQLException();
                    AppHelper.checkCsrfToken(request, db, session);
                    // The ID is read as a raw attribute string here, while the form branch below
                    // reads it with getIdParam.
                    String pID = AppHelper.getAttrString(request, "ID");
                    String requester = AppHelper.getAttrString(request, "Requester");
                    if (AppHelper.isBlank(requester)) {
                        // A blank Requester falls back to the session's title and full name, and a
                        // blank DeptID falls back to the session department.
                        requester = session.getTitleFullName();
                    }

                    String deptId = AppHelper.getAttrString(request, "DeptID");
                    if (AppHelper.isBlank(deptId)) {
                        deptId = session.getDeptId() + "";
                    }
                    String deadline = AppHelper.getDateParam(request, session, "DeadLine");
                    String priority = AppHelper.getAttrString(request, "Priority");
                    int qty = AppHelper.getAbsIntParam(request, "Qty");
                    String description = AppHelper.getLimitedAttr(request, "Description", 250);
                    int currency = AppHelper.getAbsIntParam(request, "Currency");
                    // The raw parameter is tested rather than the parsed int, so a missing
                    // Currency aborts before the update with the message "Transaction Currency
                    // not provided".
                    if (AppHelper.isEmptyValue(request.getParameter("Currency"))) {
                        throw new ConnectionException("Transaction Currency " + " not provided");
                    }
                    double unitprice = AppHelper.getAbsDoubleParam(request, "UnitPrice");
                    // The rate field name carries the currency code, so Currency 3 reads
                    // ToGCRate3; the form must post a rate field for the chosen currency.
                    double toGcRate = AppHelper.getAbsDoubleParam(request, "ToGCRate" + currency);

                    // The WHERE clause repeats the ownership and pending limits, so another user's
                    // row, or one already approved or canceled, updates zero rows without an
                    // error, and the header below still reports it as updated.
                    query = new StringBuilder().append("update `requisition`  set")
                            .append("`Currency`='").append(currency).append("',")
                            .append(" `ToGCRate`='").append(toGcRate).append("',")
                            .append(" `Requester`='").append(requester).append("',")
                            .append(" `DeptID`='").append(deptId).append("',")
                            .append("`DeadLine`='").append(deadline).append("',\t")
                            .append("`Priority`='").append(priority).append("' ,")
                            .append("`Qty`='").append(qty).append("' ,")
                            .append("`Description`='").append(description).append("' ,")
                            .append("`UnitPrice`='").append(unitprice).append("' ")
                            .append(" where `ID`='").append(pID).append("'")
                            .append(" and  `UserID`='").append(session.getUserId()).append("' and  `Status`=0 ").toString();

                    db.executeUpdate(query);

                    AppHelper.recordFormSubmission(request, db, session);
                    // Logged only after executeUpdate returns; a thrown exception skips the
                    // submission record, this log entry and the header.
                    AppHelper.logActivity(request, session, db, AppHelper.translate(session, "Updated")
                            + " " + AppHelper.translate(session, "Requisition")
                            + " " + AppHelper.translate(session, "with") + " ID:" + pID);
                    session.setHeaderBuffer("Specified Requisition with ID:" + pID + " Updated");

                } catch (SQLException ex) {
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, session, getServletInfo());

                } catch (Exception x) {
                    session.setFooterBuffer(x.getMessage());
                }

                // This runs whether the update succeeded or failed, after the header or footer
                // buffer was set.
                AppHelper.appendReply(reply, session, null);
                break;
            default: {
                ResultSetWrapper rs;
                String pID = AppHelper.getIdParam(request, "ID");
                // Uses the same user and Status 0 limits as the update, so the form appears only
                // for rows that a submit could change.
                rs = db.query("SELECT * FROM `requisition` where `UserID`='" + session.getUserId() + "' and `Status`=0 and `ID`='" + pID + "'");

                // With no match, the footer reports "Record not found" and the break leaves the
                // default branch with an empty reply.
                if (!rs.next()) {
                    session.setFooterBuffer(AppHelper.translate(session, "Record") + "  " + AppHelper.translate(session, "not found"));
                    rs.refreshRows();
                    break;
                }

                // The hidden rpMode 5 routes the submitted form into the update branch above.
                AppHelper.dataEntryFormOpen(reply, session, scriptName, new String[]{"rpMode", "5"});
                AppHelper.appendReadOnlyTextInputWithId(reply, session, "ID", rs.getString("ID"),
                        "Requisition -ID", scriptName + "_ID");
                // The stored DeadLine and DateTime_ values are passed with the session time-zone
                // offset, so the picker shows local values.
                AppHelper.appendDatePickerWithPresets(reply, session, "DeadLine", AppHelper.convertDateZoneUtc(session.timeZoneOffset, rs.getString("DeadLine"), rs.getString("DateTime_")),
                        AppHelper.formatTimeStr(session.timeZoneOffset, rs.getString("DateTime_")), AppHelper.translate(session, "Request DeadLine"), true);

                // Priority codes are 1 Low, 2 Medium and 3 High; Medium comes first, so the
                // browser selects it when the stored value matches no option.
                AppHelper.appendCategoryPickerWithValue(reply, session, "Priority", "<select name=\"Priority\">"
                        + "    <option value=\"2\" " + (rs.getInt("Priority") == 2 ? " selected" : "") + ">" + AppHelper.translate(session, "Medium") + "</option>"
                        + "    <option value=\"1\" " + (rs.getInt("Priority") == 1 ? " selected" : "") + ">" + AppHelper.translate(session, "Low") + "</option>"
                        + "    <option value=\"3\" " + (rs.getInt("Priority") == 3 ? " selected" : "") + ">" + AppHelper.translate(session, "High") + "</option>"
                        + "    \n"
                        + "</select>");
                AppHelper.appendTextArea(reply, session, "Description", rs.getString("Description"), AppHelper.translate(session, "Description"), null, true,
                        new String[]{"rows", "3", "maxlength", "250"});

                AppHelper.writeCurrencyRateOption(reply, session, scriptName, rs.getInt("Currency"), rs.getFloat("ToGCRate"), true, true);
                AppHelper.appendAmountFieldRate(reply, session, scriptName, rs.getInt("Currency"), rs.getFloat("ToGCRate"));

                // On change, Amount is recomputed in the browser as UnitPrice times Qty, e.g. Qty
                // 4 at 12.50 shows 50; the pattern and min 1 are checked only by the browser.
                AppHelper.appendLabeledTextInput(reply, session, true, AppHelper.translate(session, "Qty"),
                        new String[]{"type", "number", "name", "Qty", "value", rs.getString("Qty"),
                            "id", scriptName + "Qty", "pattern", "[0-9]+", "min", "1", "step", "1",
                            "onchange", "$$('" + scriptName + "Amount').value=$$$('" + scriptName + "UnitPrice')*this.value"});
                // On blur, UnitPrice runs the same product from the other side, so Amount follows
                // whichever field was edited last.
                AppHelper.writeNumberFormGroup(reply, session, "UnitPrice", rs.getRoundedDouble("UnitPrice"),
                        session.getCurrencyHtmlEntityAt(rs.getInt("Currency")), AppHelper.translate(session, "Unit Price") + "(" + AppHelper.translate(session, "Unit Cost") + ")", true, scriptName,
                        new String[]{"id", scriptName + "UnitPrice", "onblur",
                            "$$('" + scriptName + "Amount').value=$$$('" + scriptName + "Qty')*this.value"});

                // The initial Amount is Qty times the rounded UnitPrice and is read-only; the
                // update branch never reads an Amount parameter.
                AppHelper.writeNumberFormGroup(reply, session, "Amount", rs.getInt("Qty") * rs.getRoundedDouble("UnitPrice"),
                        session.getCurrencyHtmlEntityAt(rs.getInt("Currency")), AppHelper.translate(session, "Amount"), true, scriptName,
                        new String[]{"id", scriptName + "Amount", "readonly", "readonly"});

                AppHelper.appendTextInput(reply, session, "Requester", rs.getString("Requester"), AppHelper.translate(session, "Requester") + "/" + AppHelper.translate(session, "Beneficiary"));
                // DeptID preselects the stored department, and the posted value is written back
                // unless it is blank.
                AppHelper.addDeptSelect(reply, session, rs.getString("DeptID"), null);
                AppHelper.dataEntryFormDefaultControls(reply, session, scriptName);

                rs.refreshRows();
            }
        }

        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Edit") + " " + AppHelper.translate(session, "Requisition"), reply, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Fin_RequisitionEdit";
    }

}
