/*
 * Edits the quantity, date and batch reference of one raw-material usage line. In the default mode
 * it loads the usage by ID, or by SUID when ID is blank, and renders a form with read-only IDs,
 * editable fields and a hidden rpMode of 5. Modes 4 and 5 read the posted values, reject a
 * quantity of zero, and fetch the record again with the same location and Editable filters. In one
 * transaction they then update the batch header, the usage quantity and the journal amount, and
 * shift stock by the change in quantity. The update is refused if the stock would go below zero.
 * Unlike the delete page, the location filter applies to every user.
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

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(
   name = "RawM_StockUsageEdit",
   urlPatterns = {"/RawM_StockUsageEdit", "/RawM_StockUsageEdit.jsp"}
)
public class StockUsageEditServlet extends BaseServlet {
   @Override
   public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
      AppHelper.checkSession(request, response, settings, db);
      AppHelper.checkModuleAccess(request, settings, db, "128", true);
      String scriptName = AppHelper.getScriptName(request);
      String pageTitle = "";
      StringBuilder output = new StringBuilder();
      int mode = AppHelper.getIntParam(request, "rpMode");
      switch(mode) {
      case 1:
      case 2:
      case 3:
         break;
      case 4:
      case 5:
         try {
            AppHelper.loadRequestSettings(request, db, settings);
            int batchId = AppHelper.getIntValueParam(request, "BatchID");
            String batchRefNo = AppHelper.getStringValue(request, "BatchRefNo");
            String usageId = AppHelper.getStringValue(request, "SUID");
            String usedAt = AppHelper.getDateParam(request, settings, "DateTime");
            double quantity = AppHelper.getDoubleParam(request, "Qty");
            // Only an exact 0 is rejected here, before any database work starts.
            if (quantity == 0.0D) {
               throw new ConnectionException("Qty Used  not provided");
            }

            Map filters = new HashMap();
            filters.put("StockUsageID", usageId);
            // The location filter is added for every user, so even user ID 1 can only edit usages
            // in the current location.
            filters.put("LocationID", settings.getLocationId() + "");
            filters.put("Editable", "1");
            ResultSetWrapper usage = db.query("SELECT " + DefaultReport.buildRawMaterialUsedSelectQuery(settings.getSettingOrZero("StockIntakeEditLimit"), filters));
            if (!usage.next()) {
               // refreshRows runs before the throw, so the result is reset even on the error path.
               usage.refreshRows();
               throw new ConnectionException(AppHelper.translate(settings, settings.getMaterialLabel()) + " Usage record:" + usageId + " not found in your " + settings.getOfficeLocationLabel() + "");
            }

            // The transaction starts only after the usage row is found.
            db.beginTransaction();
            // The batch ID in the WHERE clause comes from the fetched record. The date and
            // reference text are passed through escapeSqlText before being embedded in the SQL.
            db.executeUpdate("UPDATE `rawmaterialsused_b` SET `DateTime` = '" + escapeSqlText(usedAt) + "'," + "`BatchRefNo` = '" + escapeSqlText(batchRefNo) + "'" + " WHERE `ID_` =" + usage.getInt("BatchID") + " ");
            db.executeUpdate("UPDATE `rawmaterialsused` SET `Qty` = " + quantity + "" + " WHERE `ID` =" + usage.getInt("ID") + " ");
            // The journal amount is the new quantity times UnitCostPrice times ToGCRate. For
            // example, 4 × 2.5 × 1.0 gives 10.0, dated with the date part of usedAt.
            AccountingReport.updateJournalAmount(db, settings, AppHelper.parseIntStripped(usageId), 18, quantity * usage.getRoundedDouble("UnitCostPrice") * usage.getRoundedDouble("ToGCRate"), AppHelper.datePart(usedAt));
            double difference;
            // the stock record absorbs the change in used quantity
            if (quantity != usage.getRoundedDouble("Qty")) {
               difference = quantity - usage.getRoundedDouble("Qty");
               if (difference > 0.0D) {
                  // Only an increase needs the stock row checked, because it consumes more units.
                  ResultSetWrapper stock = db.query("select * from `stocks_rawm` where `ID`=" + usage.getInt("StockID") + "");
                  if (!stock.next()) {
                     throw new ConnectionException("The Associated " + settings.getMaterialLabel() + " Stock Record Not Found");
                  }

                  // For example, 2 units in stock and a difference of 3 give -1, so the page
                  // throws before commit and the stock change is never written.
                  double remaining = stock.getRoundedDouble("UnitsInStock") - difference;
                  if (remaining < 0.0D) {
                     // A plain Exception is thrown here, so the generic catch shows this message
                     // in the footer.
                     throw new Exception("The " + AppHelper.formatQuantity(remaining) + " unit(s) to make up the additional Used Qty of:" + difference + " of the " + settings.getMaterialLabel() + "  is not available in the " + settings.getMaterialLabel() + " Stock Record of the specified " + settings.getWareHouseLabel() + " and thus " + settings.getMaterialLabel() + " Usage can not be Updated");
                  }

                  db.executeUpdate("UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock` - " + difference + "" + " WHERE `ID` =" + usage.getInt("StockID") + " ");
               } else if (difference < 0.0D) {
                  // A decrease returns units to stock, so no availability check is needed.
                  db.executeUpdate("UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock` + " + (-difference) + "" + " WHERE `ID` =" + usage.getInt("StockID") + " ");
               }
            }

            AppHelper.recordSubmission(request, db, settings);
            // The log, the notification and the header message happen only after a successful
            // commit; a failed commit throws with the database's errors.
            if (db.commitSafely()) {
               AppHelper.logActivity(request, settings, db, AppHelper.translateText(settings, "Updated") + " " + AppHelper.translateText(settings, settings.getMaterialLabel()) + " " + AppHelper.translateText(settings, "usage") + " " + AppHelper.translateText(settings, "with") + " ID:" + usageId);
               AppHelper.sendNotification(settings, db, 31, AppHelper.translateText(settings, "Updated") + " " + AppHelper.translateText(settings, settings.getMaterialLabel()) + " " + AppHelper.translateText(settings, "usage") + " " + AppHelper.translateText(settings, "with") + " ID:" + usageId);
               settings.setHeaderBuffer("" + settings.getMaterialLabel() + " Usage with ID: '" + usageId + "'  Updated");
               usage.refreshRows();
            } else {
               throw new ConnectionException(db.getLastErrors());
            }
         } catch (SQLException e) {
            AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, this.getServletInfo());
         } catch (Exception e) {
            // Other errors only set the footer message; unlike the delete page, they are not
            // passed to logException.
            settings.setFooterBuffer(e.getMessage());
         }

         // The reply is appended in modes 4 and 5 whether the update succeeded or failed.
         AppHelper.appendReply(output, settings, null);
         break;
      default:
         String recordId = AppHelper.getStringParam(request, "ID");
         if (AppHelper.isBlank(recordId)) {
            // The fallback reads SUID, the name of the read-only ID field in the form below, so
            // the record can still be found after a post.
            recordId = AppHelper.getStringValue(request, "SUID");
         }

         Map recordFilters = new HashMap();
         recordFilters.put("StockUsageID", recordId);
         recordFilters.put("LocationID", settings.getLocationId() + "");
         recordFilters.put("Editable", "1");
         ResultSetWrapper record = db.query("SELECT " + DefaultReport.buildRawMaterialUsedSelectQuery(settings.getSettingOrZero("StockIntakeEditLimit"), recordFilters));
         // A missing record sets a footer message instead of throwing, so the page still renders
         // with its title.
         if (!record.next()) {
            settings.setFooterBuffer(AppHelper.translate(settings, "Record") + "  " + AppHelper.translate(settings, "not found"));
            record.refreshRows();
         } else {
            // The hidden rpMode of 5 sends the submitted form to the update branch.
            AppHelper.appendHiddenFields(output, settings, scriptName, new String[]{"rpMode", "5"});
            AppHelper.appendHtml(output, "<table class=\"table table-condensed table-striped\"><tbody><tr><td>" + AppHelper.translate(settings, "Stock ID") + "</td><td>" + record.getString("StockID") + "</td></tr>" + "<tr><td>" + settings.getMaterialLabel() + " ID</td><td>" + record.getString("RawMaterialID") + "</td></tr>" + "<tr><td>" + settings.getMaterialLabel() + "</td><td>" + AppHelper.escapeHtml(record.getString("Note")) + "</td></tr>" + "<tr><td>" + settings.getWareHouseLabel() + "</td><td>" + AppHelper.escapeHtml(record.getString("WareHouse")) + "</td></tr>" + "<tr><td>" + settings.getOfficeLocationLabel() + "</td><td>" + AppHelper.escapeHtml(record.getString("OfficeLocation")) + "</td></tr>" + "</tbody>" + "</table>");
            AppHelper.appendHtml(output, "<div class=\"callout callout-info \">If you registered  a wrong " + settings.getMaterialLabel() + " Usage, then you may have to delete the " + settings.getMaterialLabel() + " Usage entry it self" + "<br/>If you registered the " + settings.getMaterialLabel() + " Usage from a  wrong " + settings.getWareHouseLabel() + ", then you may have to delete the " + settings.getMaterialLabel() + " Usage entry it self" + "</div>");
            AppHelper.appendReadOnlyTextInputWithId(output, settings, "SUID", record.getString("ID"), "Stock Usage-ID", scriptName + "_ID");
            AppHelper.appendReadOnlyTextInputWithId(output, settings, "BatchID", record.getString("BatchID"), "Batch ID", scriptName + "BatchID");
            AppHelper.appendTextField(output, settings, "BatchRefNo", record.getString("BatchRefNo"), AppHelper.translate(settings, "Batch/Ref-No"));
            // The date and time columns are joined and formatted with the session's time zone
            // offset to fill the editable field.
            AppHelper.appendDateTimeField(output, settings, "DateTime", AppHelper.formatDateTime(settings.timeZoneOffset, record.getString("DateTime") + " " + record.getString("DateTime_")), "Date/Time Used", true);
            // The quantity is pre-filled with two decimals; the update branch later compares it
            // with the stored value to work out the stock difference.
            AppHelper.writeDecimalInputRequired(output, settings, "Qty", AppHelper.formatQuantity(record.getRoundedDouble("Qty"), 2), AppHelper.translate(settings, "Quantity Used"), true);
            AppHelper.appendFooter(output, settings, scriptName);
            record.refreshRows();
         }
      }

      // All branches end here under one title built from the material label.
      AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Edit Specified " + settings.getMaterialLabel() + " Usage"), output, mode);
   }

   // Returns null for null input. Backslashes are doubled first, so the backslashes added before
   // single quotes are not doubled again; for example, a'b\c becomes a\'b\\c.
   private static String escapeSqlText(String value) {
      if (value == null) {
         return null;
      }
      return value.replace("\\", "\\\\").replace("'", "\\'");
   }

   @Override
   public String getServletInfo() {
      // Returns the same string as the servlet name; the SQL error log uses it to identify the
      // source.
      return "RawM_StockUsageEdit";
   }
}
