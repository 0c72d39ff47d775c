/*
 * Deletes a fixed asset after session and access checks. It first looks the asset up and rejects
 * it if missing or if its Status is 0. Then, in one transaction, it deletes the asset row, its
 * journal (type 25), the journal of each depreciation row (type 26) and the depreciation rows. On
 * success it logs the activity and adds a success message. Any failure rolls back, and the page is
 * written whatever the outcome.
 */
package app.finance2;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.ledger.AccountingReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Fin_FixedAssetsDel", urlPatterns = {"/Fin_FixedAssetsDel", "/Fin_FixedAssetsDel.jsp"})
public class FixedAssetDeleteServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);

        AppHelper.checkAccess(request, settings, db, "520", true);

        AppHelper.getScriptName(request);
        StringBuilder str = new StringBuilder();
        AppHelper.getIntParam(request, "rpMode");
        // the page is always rendered in mode 4, whatever rpMode was requested
        int rpMode = 4;
        try {
            final String locationid = settings.hasPermission(35) ? AppHelper.getParam(request, "LocationID") : settings.getLocationId() + "";
            final String lid = AppHelper.isBlank(locationid) ? settings.getLocationId() + "" : locationid;
            
            final int id = AppHelper.readIntParam(request, "ID");
            Map<String, String> data = new HashMap();
            data.put("ID", id + "");

            // Without permission 35 the session's own location is added to the lookup filter, so
            // the check runs only against assets of that location.
            if (!settings.hasPermission(35)) {
                data.put("LocationID", settings.getLocationId() + "");
            }
            ResultSetWrapper rs = db.query("SELECT " + DefaultReport.fixedAssetsQuery(data));

            // A missing row, a blank ID or Status 0 all reject the delete; the thrown message
            // reaches the user through the generic catch below, which also rolls back.
            if (!rs.next() || AppHelper.isBlank(rs.getString("ID")) || rs.getInt("Status") == 0) {
                rs.release();
                throw new ConnectionException("Fixed Asset Record Not Found, Or you cannot delete this Fixed Asset Record");
            }
            rs.release();

            // The deletes and journal removals share one transaction, so a failure at any step
            // leaves nothing half-removed.
            db.beginTransaction();
            db.execute("delete from  `fixedassets`  where `ID`=" + id);

            AccountingReport.removeJournal(db, settings, 0, id, 25);

            rs = db.query("select * from `fixedassets_depre` where `AssetID`=" + id);

            // Each journal ID is read from the depreciation rows here, so the rows can only be
            // deleted after this loop.
            while (rs.next()) {
                AccountingReport.removeJournal(db, settings, rs.getInt("JournalID"), id, 26);
            }
            rs.release();

            db.execute("delete from `fixedassets_depre` where `AssetID`=" + id);

            // commitSafely reports failure by returning false; throwing sends the last database
            // error to the generic catch for display and rollback.
            if (!db.commitSafely()) {
                throw new ConnectionException(db.getLastError());
            }

            AppHelper.logActivity(request, settings, db, AppHelper.translateForLog(settings, "Deleted") + " " + AppHelper.translateForLog(settings, "Fixed") + " " + AppHelper.translateForLog(settings, "Asset") + " " + AppHelper.translateForLog(settings, "with") + " ID:" + id);
            settings.addSuccessMessage("Fixed Asset with ID: " + id + "  Deleted ");
        } catch (SQLException sqx) {
            // SQL failures are logged with the failing query but add no message for the user.
            AppHelper.logSqlError(db.getLastQuery(), sqx, settings, getServletInfo());
            db.rollbackSafely(getServletInfo());
        } catch (Exception e) {

            settings.addErrorMessage(e.getMessage());
            db.rollbackSafely(getServletInfo());
        }
        // The page is written on success and failure alike, with an empty body.
        AppHelper.writePage(request, response, db, settings, AppHelper.translate(settings, "Delete  Fixed Asset"), str, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Fin_FixedAssetsDel";
    }
}
