/*
 * Shows a requisition entry form and saves submitted requisitions. renderPage checks the session
 * and module 56 access, then branches on rpMode. By default it renders the form, which posts back
 * with rpMode 4. Modes 4 and 5 read the posted fields and insert a row into the requisition table.
 * They then send a notification, record the submission, log the activity and set a confirmation
 * header. Modes 1 to 3 add nothing to the body. In every mode the page is written at the end with
 * the task value. sqlText escapes text values before they are placed inside quotes in the INSERT.
 */
package requisition;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Fin_RequisitionWrite", urlPatterns = {"/Fin_RequisitionWrite", "/Fin_RequisitionWrite.jsp"})
public class RequisitionWrite extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);

        AppHelper.checkModuleAccess(request, session, db, "56", true);

        String form = AppHelper.getScriptName(request);
        StringBuilder out = new StringBuilder();

        int task = AppHelper.getIntParam(request, "rpMode");

        switch (task) {
            case 1:
            case 2:
            case 3:

                break;
            case 4:
            case 5: {
                try {
                    if (false) throw new SQLException();

                    AppHelper.loadSettings(request, db, session);
                    // The record limit for the requisition table is checked before any field is
                    // read or any row is inserted.
                    AppHelper.checkRecordLimit2(db, session, "`requisition`", AppHelper.translate(session, "Requisition"));

                    String requester = AppHelper.getParamValue(request, "Requester");
                    // A blank Requester falls back to the user's title and full name. A blank
                    // DeptID likewise falls back to the session's department id.
                    if (AppHelper.isBlank(requester)) {
                        requester = session.getTitleFullName();
                    }

                    String deptID = AppHelper.getParamValue(request, "DeptID");
                    if (AppHelper.isBlank(deptID)) {
                        deptID = session.getDeptId() + "";
                    }

                    String deadLine = AppHelper.getDateParam(request, session, "DeadLine");
                    String priority = AppHelper.getParamValue(request, "Priority");

                    int currencyID = AppHelper.getIntValue(request, "Currency");
                    // The conversion rate is looked up for the chosen currency id and stored in
                    // the row's ToGCRate column.
                    float toGCRate = AppHelper.getToGcRate(request, session, currencyID);

                    int qty = AppHelper.getIntValue(request, "Qty");
                    // The trimmed description is cut to 250 characters, the same limit as the
                    // textarea's maxlength.
                    String desc = AppHelper.truncateText(AppHelper.getTrimmedParam(request, "Description"), 250);
                    double unitPrice = AppHelper.getDoubleParam(request, "UnitPrice");

                    // ID is NULL so the database assigns the key. DateTime and DateTime_ are both
                    // set from UTC_TIMESTAMP() in the same statement. Numeric values are
                    // concatenated directly, while text values pass through sqlText inside single
                    // quotes.
                    String insertQuery = "INSERT INTO `requisition` (`ID` ,`UserID` ,`DateTime` ,`DateTime_` ,`DeadLine` ,`Priority` ,`Description` ,"
                            + "`Currency` ,`Qty` ,`UnitPrice` ,`LocationID`,`ToGCRate`,`Requester`,`DeptID`) VALUES (NULL , '" + session.getUserId() + "', UTC_TIMESTAMP() ,"
                            + "UTC_TIMESTAMP() , '" + sqlText(deadLine) + "', '" + sqlText(priority) + "', '" + sqlText(desc)
                            + "', '" + currencyID + "', '" + qty + "', '" + unitPrice + "', '" + session.getLocationId() + "'," + toGCRate + ",'" + sqlText(requester) + "','" + sqlText(deptID) + "')";

                    db.executeUpdate(insertQuery);
                    // The new id is read right after the insert, before any other statement, so it
                    // refers to this row.
                    int newId = db.fetchLastInsertId();

                    // The link opens the new record's details page; for example, id 42 gives
                    // Fin_RequisitionViewDetails.jsp?_durl=1&ID=42.
                    String link = "Fin_RequisitionViewDetails.jsp?_durl=1&ID=" + newId + "";

                    AppHelper.sendNotification(session, db, 21, "Registered Requisition with ID:" + newId + " Description:" + desc, link, "");

                    AppHelper.recordFormSubmission(request, db, session);

                    AppHelper.logActivity(request, session, db, AppHelper.translateText(session, "Registered") + " " + AppHelper.translateText(session, "Requisition") + " " + AppHelper.translateText(session, "with") + " ID:" + newId);

                    session.setHeaderBuffer("A Requisition with ID:" + newId + " Registered");

                } catch (SQLException e) {
                    // SQL errors are logged with the last query and this servlet's name. Other
                    // exceptions put their message in the footer buffer. appendMessages runs after
                    // either path.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.setFooterBuffer(e.getMessage());
                }
                AppHelper.appendMessages(out, session, null);

            }

            break;
            default:

                // The hidden pair rpMode=4 makes the submitted form land in the saving branch.
                AppHelper.writeFormStart(out, session, form, new String[]{"rpMode", "4"});
                AppHelper.writeDateInput(out, session, "DeadLine", "-1", "", AppHelper.translate(session, "Request DeadLine"), true);

                // Priority options are 1 Low, 2 Medium and 3 High, with Medium preselected. The
                // chosen number is stored as text.
                AppHelper.writeSelectField(out, session, "Priority", "<select name=\"Priority\">"
                        + "    <option value=\"2\" selected=\" selected\">" + AppHelper.translate(session, "Medium") + "</option>"
                        + "    <option value=\"1\" >" + AppHelper.translate(session, "Low") + "</option>"
                        + "    <option value=\"3\" >" + AppHelper.translate(session, "High") + "</option>"
                        + "    \n"
                        + "</select>");

                AppHelper.writeTextAreaField(out, session, "Description", "", AppHelper.translate(session, "Description"), null, true, new String[]{"rows", "2", "maxlength", "250"});

                AppHelper.writeCurrencyField(out, session, form);

                AppHelper.appendAmountField(out, session, form);

                // Amount is recalculated in the browser whenever Qty or UnitPrice changes
                AppHelper.appendNumberField(out, session, true, AppHelper.translate(session, "Qty"), new String[]{"type", "number", "name", "Qty", "value", "1", "id", form + "Qty",
                    "pattern", "[0-9]+", "min", "1", "step", "1",
                    "onchange", "$$('" + form + "Amount').value=$$$('" + form + "UnitPrice')*this.value"
                });

                // When UnitPrice loses focus, Amount is set to Qty times UnitPrice, mirroring
                // Qty's onchange. Amount itself is readonly and is not read when saving.
                AppHelper.appendAmountInput(out, session, "UnitPrice", "", session.getCurrencyHtmlEntity(), AppHelper.translate(session, "Unit Price(Unit Cost)"), true, form, new String[]{"id", form + "UnitPrice",
                    "onblur", "$$('" + form + "Amount').value=$$$('" + form + "Qty')*this.value"
                });

                AppHelper.appendAmountInput(out, session, "Amount", "", session.getCurrencyHtmlEntity(), AppHelper.translate(session, "Amount"), true, form, new String[]{"id", form + "Amount",
                    "readonly", "readonly"
                });

                // The form pre-fills Requester with the title and first name. A requester
                // submitted blank instead gets the full name.
                AppHelper.writeTextField(out, session, "Requester", session.getTitleAndFirstName(), AppHelper.translate(session, "Requester/Beneficiary"));

                AppHelper.addDeptSelect(out, session, session.getDeptId() + "", null);

                AppHelper.writeSubmitButtons(out, session, form);

                break;
        }
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Make A Requisition"), out, task);

    }

    // Doubles each backslash and each single quote, so it's becomes it''s and a\b becomes a\\b. A
    // null value returns null.
    private static String sqlText(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\'') {
                sb.append("''");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // The same name is passed to the SQL error logger in the saving branch.
    @Override
    public String getServletInfo() {
        return "Fin_RequisitionWrite";
    }

}
