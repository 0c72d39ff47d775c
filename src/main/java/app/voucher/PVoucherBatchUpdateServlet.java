/*
 * Approves or cancels a batch of payment vouchers for the module-checked session. When rpMode is 4
 * or 5, the posted ID list is validated and used to query the matching vouchers, restricted to the
 * user's location without access right 35. Each row still at Approved 0 is updated and logged,
 * then committed. The result message goes to the header buffer and errors go to the footer buffer.
 * The page is then rendered through writeOutput with empty content.
 */
package app.voucher;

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

@WebServlet(name = "PVoucher_BatchUpdate", urlPatterns = {"/PVoucher_BatchUpdate", "/PVoucher_BatchUpdate.jsp"})
public class PVoucherBatchUpdateServlet extends BaseServlet {

    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnector db, final SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "226", true);

        String scriptname = AppHelper.getScriptName(request);
        String title = "";
        StringBuilder content = new StringBuilder();
        // Only modes 4 and 5 change data; any other value skips straight to rendering the page.
        int smode = AppHelper.readIntParam(request, "rpMode");
        switch (smode) {
            case 4:
            case 5:
                try {
                    AppHelper.startTransaction(request, db, session);
                    String idnos = AppHelper.trimTrailing(AppHelper.getRequestString(request, "PVoucherIDS").replace(",,", ","), ',');
                    if (AppHelper.isBlankString(idnos)) {
                        throw new ConnectionException("No Payment Voucher record was specified");
                    }
                    // Null means a non-numeric entry and empty means only blank entries, so each
                    // case raises its own message.
                    idnos = toIdList(idnos);
                    if (idnos == null) {
                        throw new ConnectionException("Invalid Payment Voucher ID specified");
                    }
                    if (idnos.isEmpty()) {
                        throw new ConnectionException("No Payment Voucher record was specified");
                    }
                    final String comment = AppHelper.getRequestString(request, "Comment");
                    final String status = AppHelper.getRequestString(request, "Type");
                    String satusWord = "";
                    // Type "1" picks the approved wording and any other value the cancelled
                    // wording; the raw Type value itself is what gets stored in Approved.
                    if (AppHelper.equalsSafe(status, "1")) {
                        satusWord = "Approved";
                    } else {
                        satusWord = "Cancled";
                    }
                    Map<String, String> columns = new HashMap<>();
                    columns.put("IDs", idnos);
                    // Users lacking access right 35 only reach vouchers at their own session
                    // location.
                    if (!session.isAccessAllowed(35)) {
                        columns.put("LocationID", session.getLocationId() + "");
                    }
                    // The rows to update are whatever pvoucherQuery returns for these IDs and
                    // filters, using the ExpenseEditLimit setting or zero.
                    ResultSetWrapper rs = db.query("SELECT " + DefaultReport.pvoucherQuery(session.getSettingOrZero("ExpenseEditLimit"), columns));
                    db.beginTransaction();
                    while (rs.next()) {
                        // Vouchers already at a non-zero Approved value are skipped, so
                        // resubmitting the batch does not overwrite an earlier decision.
                        if (rs.getInt("Approved") == 0) {
                            db.executeUpdate("UPDATE `pvoucher` SET `Approved` = '" + escapeSqlLiteral(status) + "' ," +
                                    "`DateApproved` = UTC_TIMESTAMP() ," +
                                    "`ApprovedBy` = '" + session.getUserId() + "'," +
                                    "`Comment` = '" + escapeSqlLiteral(comment) + "' " +
                                    " where `pvoucher`.`ID` ='" + rs.getString("ID") + "'  ");
                            AppHelper.logActivity(request, session, db, AppHelper.translateWord(session,"Approved")+ " " + AppHelper.translateWord(session, "Payment Voucher") + " " + AppHelper.translateWord(session, "with") + " ID:" + rs.getString("ID"));

                        }

                    }
                    rs.refreshRows();
                    AppHelper.finishTransaction(request, db, session);
                    // A failed commit becomes a ConnectionException so its errors reach the footer
                    // buffer through the generic catch below.
                    if (!db.commitSafely()) {
                        throw new ConnectionException(db.getLastErrors());
                    }

                    session.setHeaderBuffer(AppHelper.translateText(session, "Specified") + " " + AppHelper.translateText(session, "Payment Voucher") + " " + AppHelper.translateText(session, "updated") + " " + AppHelper.translateText(session, "to") + ": "+ AppHelper.translateText(session, satusWord));
                } catch (SQLException e) {
                    // SQL failures are logged with the last executed query under this servlet's
                    // info name and no footer message is set.
                    AppHelper.logSqlFailure(db.getLastQuery(), e, session, this.getServletInfo());
                } catch (Exception e) {
                    session.setFooterBuffer(e.getMessage());
                }
                break;
        }
        // Runs after every mode, including failures, so the page is always written.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translateText(session, ""), content, smode);
    }

    // normalises a comma-separated list of numeric IDs; returns null if any entry is not numeric
    private static String toIdList(String value) {
        // For example, " 12, ,7" becomes "12,7", while "12,a" returns null and ",," returns an
        // empty string.
        StringBuilder ids = new StringBuilder();
        for (String part : value.split(",")) {
            String token = part.trim();
            if (token.isEmpty()) {
                continue;
            }
            if (!token.matches("\\d+")) {
                return null;
            }
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(token);
        }
        return ids.toString();
    }

    // escapes a value for use inside a single-quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the escapes added for quotes are not doubled again;
        // "it's" becomes "it\'s".
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public String getServletInfo() {
        // Also passed as the source label when SQL failures are logged in renderPage.
        return "PVoucher_BatchUpdate";
    }

}
