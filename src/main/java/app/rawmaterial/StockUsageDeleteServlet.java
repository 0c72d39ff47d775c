/*
 * Deletes one raw-material usage line after the user confirms it. With no action mode, the page
 * looks the record up, renders its details, and adds a form that posts back with rpMode 4 and
 * revert=1. In modes 4 and 5 the page repeats the same lookup and then, in one transaction,
 * deletes the usage row and returns its quantity to the stock row. It also removes the batch
 * header once no usage rows remain and removes the linked journal before committing. Only after a
 * successful commit does it log the activity, send a notification and set a header message.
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
   name = "RawM_StockUsageDel",
   urlPatterns = {"/RawM_StockUsageDel", "/RawM_StockUsageDel.jsp"}
)
public class StockUsageDeleteServlet extends BaseServlet {
   @Override
   @SneakyThrows
   public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
      // The session and module-access checks run before any request parameter is read.
      AppHelper.checkSession(request, response, settings, db);
      AppHelper.checkModuleAccess(request, settings, db, "128", true);
      String scriptName = AppHelper.getScriptName(request);
      String pageTitle = "";
      StringBuilder output = new StringBuilder();
      // rpMode picks the branch. Values 1 to 3 produce no content, 4 and 5 perform the delete, and
      // any other value renders the confirmation page.
      int mode = AppHelper.getIntParam(request, "rpMode");
      switch(mode) {
      case 1:
      case 2:
      case 3:
         break;
      case 4:
      case 5:
         try {
            // The delete runs only when the revert parameter is present; a post without it falls
            // through with empty output.
            if (AppHelper.isNotNullString(AppHelper.getParam(request, "revert"))) {
               AppHelper.loadRequestSettings(request, db, settings);
               String usageId = AppHelper.getStringParam(request, "ID");
               Map filters = new HashMap();
               filters.put("StockUsageID", usageId);
               // User ID 1 is not limited by location; every other user can only reach usages in
               // their own location.
               if (settings.getUserId() != 1) {
                  filters.put("LocationID", "" + settings.getLocationId());
               }

               // The record is fetched again here with the Editable filter rather than trusting
               // the form, so the edit-limit rules are re-applied when the form is submitted.
               filters.put("Editable", "1");
               ResultSetWrapper usage = db.query("SELECT " + DefaultReport.buildRawMaterialUsedSelectQuery(settings.getSettingOrZero("StockIntakeEditLimit"), filters));
               // A missing record throws into the generic catch below, so its message ends up in
               // the footer and nothing has been changed yet.
               if (!usage.next()) {
                  throw new ConnectionException(AppHelper.translate(settings, settings.getMaterialLabel()) + " Usage record:" + usageId + " not found in your " + settings.getOfficeLocationLabel() + "");
               }

               // The transaction begins only after the lookup succeeds, so an unknown ID never
               // starts a transaction.
               db.beginTransaction();
               // BatchID, Qty and StockID are all read from the row fetched before the delete, so
               // they remain available after the usage row is gone.
               int batchId = usage.getInt("BatchID");
               db.executeUpdate("delete from `rawmaterialsused`   WHERE `ID` =" + usageId + " ");
               // This puts the used quantity back into stock. For example, a usage of 5 against a
               // stock row holding 20 units leaves 25.
               String stockUpdate = "UPDATE `stocks_rawm` SET " + "`UnitsInStock` = `UnitsInStock` + " + usage.getString("Qty") + "";
               db.executeUpdate(stockUpdate + " WHERE `ID` =" + usage.getString("StockID") + " ");
               // The count runs after the delete, so it sees only the usage lines that remain in
               // the batch.
               ResultSetWrapper remaining = db.query("select count(*) as `data`   from `rawmaterialsused` where `BatchID`=" + batchId + "");
               remaining.next();
               // the batch header goes once its last usage line is deleted
               if (remaining.getInt("data") == 0) {
                  db.executeUpdate("delete  from `rawmaterialsused_b` where `ID_`=" + batchId + "");
               }

               // The journal entry tied to this usage is removed inside the same transaction,
               // using the usage ID parsed to an int together with the value 18.
               AccountingReport.removeJournal(db, settings, 0, AppHelper.parseIntStripped(usageId), 18);
               AppHelper.recordSubmission(request, db, settings);
               // If the commit fails, the page throws with the database's last errors, which the
               // generic catch shows in the footer; the log and notification are then skipped.
               if (db.commitSafely()) {
                  AppHelper.logActivity(request, settings, db, AppHelper.translateText(settings, "Deleted") + " " + AppHelper.translateText(settings, settings.getMaterialLabel()) + " " + AppHelper.translateText(settings, "usage") + " " + AppHelper.translateText(settings, "with") + " ID:" + usageId + " " + AppHelper.translateText(settings, "Stock") + "-ID:" + usage.getString("StockID") + " " + AppHelper.translateText(settings, "in") + " " + AppHelper.translateText(settings, "Batch/Ref") + ":" + usage.getString("BatchRefNo") + " " + AppHelper.translateText(settings, "Qty") + ":" + usage.getString("Qty") + " " + AppHelper.translateText(settings, "Description") + ":" + usage.getString("Note"));
                  AppHelper.sendNotification(settings, db, 32, AppHelper.translateText(settings, "Deleted") + " " + AppHelper.translateText(settings, settings.getMaterialLabel()) + " " + AppHelper.translateText(settings, "usage") + " " + AppHelper.translateText(settings, "with") + " ID: " + usageId + " " + AppHelper.translateText(settings, "Stock") + "-ID:" + usage.getString("StockID") + " " + AppHelper.translateText(settings, "in") + " " + AppHelper.translateText(settings, "Batch/Ref") + ":" + usage.getString("BatchRefNo") + " " + AppHelper.translateText(settings, "Qty") + ":" + usage.getString("Qty") + " " + AppHelper.translateText(settings, "Description") + ":" + usage.getString("Note"));
                  settings.setHeaderBuffer(settings.getMaterialLabel() + " Usage with ID: '" + usageId + "'  Deleted");
                  remaining.refreshRows();
               } else {
                  throw new ConnectionException(db.getLastErrors());
               }
            }
         } catch (SQLException e) {
            // SQL errors are logged together with the last query text, but unlike other exceptions
            // they do not set a footer message.
            AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, this.getServletInfo());
         } catch (Exception e) {
            AppHelper.logException(e, settings);
            settings.setFooterBuffer(e.getMessage());
         }
         break;
      default:
         // This branch has no catch, so a blank ID throws straight out of renderPage;
         // @SneakyThrows lets that happen without a throws clause.
         String recordId = AppHelper.getStringParam(request, "ID");
         if (AppHelper.isBlank(recordId)) {
            throw new ConnectionException(" Record Not Found");
         }

         Map recordFilters = new HashMap();
         recordFilters.put("StockUsageID", recordId);
         if (settings.getUserId() != 1) {
            recordFilters.put("LocationID", "" + settings.getLocationId());
         }

         recordFilters.put("Editable", "1");
         // The filters match the delete branch, so the page only shows a record that the delete
         // step would also accept for the same user.
         ResultSetWrapper record = db.query("SELECT " + DefaultReport.buildRawMaterialUsedSelectQuery(settings.getSettingOrZero("StockIntakeEditLimit"), recordFilters));
         if (!record.next()) {
            throw new ConnectionException("The Specified Record Not Found");
         }

         // Text columns pass through escapeHtml. The date shown is DateTime and DateTime_ joined
         // and then formatted with the session's time zone offset and date format.
         AppHelper.appendHtml(output, "<table class=\"table table-condensed table-striped\"><tbody><tr><td>" + AppHelper.translate(settings, "Record ID") + ": </td><td>" + record.getString("ID") + "</td></tr>" + "<tr><td>" + AppHelper.translate(settings, "Stock ID") + ": </td><td>" + record.getString("StockID") + "</td></tr>" + "<tr><td>" + settings.getMaterialLabel() + ":</td><td>" + AppHelper.escapeHtml(record.getString("RawMaterial")) + "</td></tr>" + "<tr><td>" + AppHelper.translate(settings, "Notes") + ": </td><td>" + AppHelper.escapeHtml(record.getString("Note")) + "</td></tr>" + "<tr><td>" + AppHelper.translate(settings, "Batch/Ref-No") + ": </td><td>" + AppHelper.escapeHtml(record.getString("BatchRefNo")) + "</td></tr>" + "<tr><td>" + AppHelper.translate(settings, "Date Purchased") + ": </td><td>" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), record.getString("DateTime") + " " + record.getString("DateTime_")) + "</td></tr>" + "<tr><td>" + settings.getWareHouseLabel() + ":</td><td>" + AppHelper.escapeHtml(record.getString("WareHouse")) + "</td></tr>" + "<tr><td>" + settings.getOfficeLocationLabel() + ":</td><td>" + AppHelper.escapeHtml(record.getString("OfficeLocation")) + "</td></tr>" + "<tr><td>" + AppHelper.translate(settings, "Quantity") + ": </td><td>" + AppHelper.formatQuantity(record.getRoundedDouble("Qty"), 2) + "</td></tr>" + "</tbody>" + "</table>");
         // Submitting the form makes mode 4 run the delete. The hidden revert=1 field added below
         // is what passes the revert check.
         AppHelper.appendHtml(output, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
         AppHelper.appendHiddenInputs(output, scriptName, settings);
         AppHelper.appendHtml(output, "<input  type=\"hidden\" name=\"ID\" value=\"" + record.getString("ID") + "\"/>" + "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>" + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Revert\"    />" + "</form>");
      }

      // Every branch ends here; mode is passed along with the collected output.
      AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, pageTitle), output, mode);
   }

   @Override
   public String getServletInfo() {
      // Returns the same string as the servlet name; the SQL error log above uses it to identify
      // the source.
      return "RawM_StockUsageDel";
   }
}
