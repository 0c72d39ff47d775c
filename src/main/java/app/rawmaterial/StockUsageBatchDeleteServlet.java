/*
 * Deletes a raw material usage batch and returns its quantities to stock. renderPage checks the
 * session and module access. For rpMode 4 or 5 with a non-empty revert parameter, it confirms the
 * batch is visible and editable for the user. It then deletes each usage row, adds that row's Qty
 * back to its stocks_rawm row and removes its journal, and finally deletes the batch header.
 * Callers can set request attributes to skip the access checks (ign_pre_called_amodule) and to run
 * inside their own transaction (TransactionCommit false); the result then comes back through
 * TransactionSuccess.
 */
package app.rawmaterial;

import app.web2.BaseServlet;
import app.web2.AppHelper;
import app.web2.DefaultReport;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(
   name = "RawM_StockUsageDelBatch",
   urlPatterns = {"/RawM_StockUsageDelBatch", "/RawM_StockUsageDelBatch.jsp"}
)
public class StockUsageBatchDeleteServlet extends BaseServlet {
   @Override
   @SneakyThrows
   public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
      AppHelper.checkSession(request, response, settings, db);
      boolean enforceAccess = true;
      // The access checks are skipped only when the attribute is both present and true.
      if (AppHelper.isNotNull(request.getAttribute("ign_pre_called_amodule")) && AppHelper.isTrueObject(request.getAttribute("ign_pre_called_amodule"))) {
         enforceAccess = false;
      }

      // The same flag is passed for both optional checks, so a pre-called request relaxes both of
      // them.
      AppHelper.checkModuleAccessOptionally(request, settings, db, "128", enforceAccess, enforceAccess);
      AppHelper.getScriptName(request);
      String pageTitle = "";
      StringBuilder output = new StringBuilder();
      int mode = AppHelper.getIntParam(request, "rpMode");
      // Modes 1 to 3 change nothing and go straight to output; only 4 and 5 can delete.
      switch(mode) {
      case 1:
      case 2:
      case 3:
         break;
      case 4:
      case 5:
         // with TransactionCommit false the caller owns the transaction and reads TransactionSuccess
         boolean ownTransaction = true;
         if (AppHelper.isNotNull(request.getAttribute("TransactionCommit"))) {
            ownTransaction = AppHelper.isTrueObject(request.getAttribute("TransactionCommit"));
         }

         try {
            // Without a non-empty revert parameter nothing is deleted, yet a nested call still
            // gets TransactionSuccess set to true below.
            if (AppHelper.isNotNullString(AppHelper.getParam(request, "revert"))) {
               if (ownTransaction) {
                  AppHelper.loadRequestSettings(request, db, settings);
               }

               int batchId = AppHelper.getIntValueParam(request, "BatchID");
               Map filters = new HashMap();
               filters.put("BatchID", "" + batchId);
               // Every user except ID 1 is limited to batches at their own location.
               if (settings.getUserId() != 1) {
                  filters.put("LocationID", "" + settings.getLocationId());
               }

               // Together with the StockIntakeEditLimit setting (zero when unset), this filter
               // decides whether the batch counts as found.
               filters.put("Editable", "1");
               // a calling servlet (ign_pre_called_amodule) has checked its own record already
               if (enforceAccess && !db.query("SELECT " + DefaultReport.buildRawMaterialUsedSelectQuery(settings.getSettingOrZero("StockIntakeEditLimit"), filters)).next()) {
                  throw new ConnectionException(AppHelper.translate(settings, settings.getMaterialLabel()) + " Usage batch:" + batchId + " not found in your " + settings.getOfficeLocationLabel() + "");
               }

               // The transaction opens only after the existence check passes, so a missing batch
               // throws before anything is started.
               if (ownTransaction) {
                  db.beginTransaction();
               }

               ResultSetWrapper usages = db.query("SELECT * from `rawmaterialsused` where `BatchID`=" + batchId);

               // For each usage row, the stock is restored by its quantity: Qty 5 against
               // UnitsInStock 20 leaves 25. The journal entry keyed by the usage ID is then
               // removed.
               while(usages.next()) {
                  String usageId = usages.getString("ID");
                  db.executeUpdate("delete from `rawmaterialsused`   WHERE `ID` =" + usageId + " ");
                  String stockUpdate = "UPDATE `stocks_rawm` SET " + "`UnitsInStock` = `UnitsInStock` + " + usages.getString("Qty") + "";
                  db.executeUpdate(stockUpdate + " WHERE `ID` =" + usages.getString("StockID") + " ");
                  AccountingReport.removeJournal(db, settings, 0, AppHelper.parseIntStripped(usageId), 18);
               }

               usages.refreshRows();
               // The batch header is deleted only after all its usage rows, and it is matched on
               // ID_ rather than BatchID.
               db.executeUpdate("delete  from `rawmaterialsused_b` where `ID_`=" + batchId + "");
               if (ownTransaction) {
                  AppHelper.recordSubmission(request, db, settings);
                  // A failed commit becomes a ConnectionException, which the generic handler below
                  // logs and shows in the footer.
                  if (!db.commitSafely()) {
                     throw new ConnectionException(db.getLastErrors());
                  }
               }

               // Logging, notification and the header message happen only for owned transactions
               // and only after the commit succeeded.
               if (ownTransaction) {
                  AppHelper.logActivity(request, settings, db, AppHelper.translateText(settings, "Deleted") + " " + AppHelper.translateText(settings, settings.getMaterialLabel()) + " " + AppHelper.translateText(settings, "usage") + " " + AppHelper.translateText(settings, "with") + "  " + AppHelper.translateText(settings, "BatchID") + ":" + batchId);
                  AppHelper.sendNotification(settings, db, 32, AppHelper.translateText(settings, "Deleted") + " " + AppHelper.translateText(settings, settings.getMaterialLabel()) + " " + AppHelper.translateText(settings, "usage") + " " + AppHelper.translateText(settings, "with") + " " + AppHelper.translateText(settings, "BatchID") + ":" + batchId);
                  settings.setHeaderBuffer(settings.getMaterialLabel() + " Usage with BatchID: '" + batchId + "'  Deleted");
               }
            }
         } catch (SQLException e) {
            AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, this.getServletInfo());
            // For an owned transaction the error is logged and swallowed, and the page still
            // renders. A nested call is marked failed and the exception is rethrown to the caller.
            if (!ownTransaction) {
               request.setAttribute("TransactionSuccess", false);
               throw e;
            }
         } catch (Exception e) {
            AppHelper.logException(e, settings);
            // The exception message is shown to the user in the page footer.
            settings.setFooterBuffer(e.getMessage());
            if (!ownTransaction) {
               request.setAttribute("TransactionSuccess", false);
               throw e;
            }
         }

         // An owned transaction leaves TransactionSuccess unset; only nested callers read it.
         if (ownTransaction) {
            break;
         }

         request.setAttribute("TransactionSuccess", true);
         break;
      default:
         // BatchID is read here, but its value is discarded.
         AppHelper.getIntValueParam(request, "BatchID");
      }

      // The output builder is never filled in this servlet, so only the buffers set above carry
      // content.
      AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, pageTitle), output, mode);
   }

   @Override
   public String getServletInfo() {
      // Matches the servlet name and labels SQL errors logged in renderPage.
      return "RawM_StockUsageDelBatch";
   }
}
