/*
 * Approves or cancels a batch of bank lodgements in one database transaction. Only request modes 4
 * and 5 do any work. That branch reads a comma-separated list of lodgement IDs and loads the
 * matching rows through SqlQueries.bankedCashQuery. Each row still at Approved 0 then gets the
 * posted Type, the approver, the time and a comment, and an activity entry is logged for it. The
 * result is reported through the session's header buffer on success and its footer buffer on
 * failure, and writeOutput then renders the page for every mode.
 */
package app.finance;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.SqlQueries;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Fin_BankedCash_BatchUpdate", urlPatterns = {"/Fin_BankedCash_BatchUpdate",
        "/Fin_BankedCash_BatchUpdate.jsp"})
public class BankedCashBatchUpdateServlet extends BaseServlet {
    /**
     * Approves the listed, not yet approved bank lodgements.
     *
     * @param request
     * @param response
     * @param dbc
     * @param settings
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbc, SessionSettings settings) {

         AppHelper.checkSession(request, response, settings, dbc);
        AppHelper.checkModuleAccess(request, settings, dbc, "228", true);
         String prefix = AppHelper.getScriptName(request);
        StringBuilder buff = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 4: //write record
            case 5:
                try {
                    AppHelper.startTransaction(request, dbc, settings);
                    // Collapses doubled commas left by the client, so "3,,4," becomes "3,4,", and
                    // trimChar is then applied with ','. A run of three commas only shrinks to
                    // two, because replace works left to right without overlap.
                    String bids = AppHelper.getStringParam(request, "BLODGEMENTIDS").replace(",,", ",");
                    bids = AppHelper.trimChar(bids, ',');

                    // An empty list aborts before any query is run, and the message goes to the
                    // footer through the generic catch.
                    if (AppHelper.isBlank(bids)) {
                        throw new ConnectionException("No Bank-Lodgement record was specified");
                    }
                    String comment = AppHelper.getStringParam(request, "Comment");
                    String type = AppHelper.getStringParam(request, "Type");
                    String update = "";
                    String status = "";
                    // The status text is used only in the log and the header message. The raw Type
                    // value is what gets written to the Approved column.
                    if (AppHelper.equalsText(type,"1")) {
                        status = "Approved";
                    } else {
                        status = "Cancled";
                    }

                    //Get  Bank-lodgements records
                    Map itemMap =new HashMap<String,String>();
                    itemMap.put("IDs", bids);
                    // Without access right 35, the lookup is also filtered to the user's own
                    // location, so IDs from other locations are silently skipped rather than
                    // rejected.
                    if(!settings.isAccessAllowed(35)){
                        itemMap.put("LocationID",""+settings.getLocationId());
                    }
                    ResultSetWrapper rs = dbc.query("SELECT " +SqlQueries.bankedCashQuery(settings.getSettingOrZero("BankTransRevertionLimit"),itemMap));

                    dbc.beginTransaction();
                    while (rs.next()) {
                        // Only rows whose Approved value is still 0 are touched. Resubmitting IDs
                        // that were already approved or cancelled changes nothing and logs nothing
                        // for them.
                        if (rs.getInt("Approved")==0) {
                             
                            // Every quoted value goes through sqlText. ApprovedBy comes from the
                            // session user, not from the request, and DateApproved uses the
                            // database's UTC clock.
                            update ="UPDATE `bankedcash` SET `Approved` = '"+sqlText(type)+"' ,"
                                    + "`DateApproved` = UTC_TIMESTAMP() ,"
                                    + "`ApprovedBy` = '"+settings.getUserId()+"',"
                                    + "`Comment` = '"+sqlText(comment)+"' "
                                    + " where `bankedcash`.`ID` ='"+sqlText(rs.getString("ID"))+"'  ";

                            dbc.executeUpdate(update);

                            AppHelper.logActivity(request, settings, dbc, AppHelper.translateWord(settings, status) + " " + AppHelper.translateWord(settings, "Bank-Lodgement") + " " + AppHelper.translateWord(settings, "with") + " ID:" + rs.getString("ID"));//Activity log
                        }
                    }
                    rs.refreshRows();

                    AppHelper.prepareCommit(request, dbc, settings);
                    // A failed commit is turned into an exception carrying the connection's last
                    // errors, which then shows up in the footer.
                    if (!dbc.commitSafely()) {
                        throw new ConnectionException(dbc.getLastErrors());
                    }
                    settings.setHeaderBuffer(AppHelper.translate(settings, "Specified") + " " + AppHelper.translate(settings, "Bank-Lodgement") + " " + AppHelper.translate(settings, "updated") + " " + AppHelper.translate(settings, "to") + ": " + AppHelper.translate(settings, status));
                } catch (SQLException sqlEx) {
                    // SQL failures are logged with the last query and the servlet name, and no
                    // footer message is set in this path.
                    AppHelper.logSqlErrorNamed(dbc.getLastQuery(), sqlEx, settings, this.getServletInfo());
                } catch (Exception ex) {
                    settings.setFooterBuffer(ex.getMessage());
                }
                break;
        }
        // Runs for every rpMode, with an empty title and an empty body buffer.
        AppHelper.writeOutput(request, response, dbc, settings, AppHelper.translate(settings, ""), buff, rpMode);

    }

    /**
     * Escapes a value for use inside a quoted SQL string literal.
     */
    private static String sqlText(String value) {
        // Doubles backslashes and then single quotes, so a'b\c becomes a''b\\c. A null input
        // returns null, which string concatenation would render as the text null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * get Servlet Info
     * @return
     */
    @Override
    public String getServletInfo() {
        // Also passed as the source name when SQL errors are logged.
        return "Fin_BankedCash_BatchUpdate";
    }
}
