/*
 * Configures a generic query page to list stock transfers. handleAction replaces the incoming data
 * source id, module path and title with fixed values, checks module access, and then hands control
 * to the DataQueryServlet parent. The getCoreSql and getFields overrides supply the SQL body and
 * the column list with display labels and type codes.
 */
package app.rawmaterial;

import app.query.DataQueryServlet;
import app.db.DbConnector;
import app.session.SessionSettings;
import app.error.RowValues;
import app.web2.AppHelper;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@WebServlet(
   name = "RawM_StockTransferView_Query",
   urlPatterns = {"/RawM_StockTransferView_Query", "/RawM_StockTransferView_Query.jsp"}
)
public class StockTransferViewServlet extends DataQueryServlet {
   @Override
   public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output, DbConnector db, SessionSettings settings, int dataSourceId, String modulePath, String pageTitle, String scriptName, String sourceTable) {
      // The caller's dataSourceId, modulePath and pageTitle are overwritten before being passed
      // up, so any values the caller supplies for them have no effect.
      dataSourceId = 18;
      modulePath = "RawM_StockTransferView_Query";
      pageTitle = AppHelper.translate(settings, settings.getMaterialLabel()) + " Stock Transfer View ";
      // The access check for module "133" runs before the parent handler is invoked, so no query
      // work starts until it has returned.
      AppHelper.checkModuleAccess(request, settings, db, "133", true);
      return super.handleAction(request, response, output, db, settings, dataSourceId, modulePath, pageTitle, scriptName, sourceTable);
   }

   @Override
   public String getCoreSql(HttpServletRequest request, StringBuilder output, DbConnector db, SessionSettings settings, String sourceTable) {
      HashMap filters = new HashMap();
      // The filter map goes in empty, so only the StockIntakeEditLimit setting varies the
      // builder's output. "SELECT " is prefixed because the builder returns the text that follows
      // that keyword.
      return "SELECT " + DefaultReport.buildStockTransferQuery(settings.getSettingOrZero("StockIntakeEditLimit"), filters);
   }

   @Override
   public List<RowValues> getFields(DbConnector db, SessionSettings settings, String sourceTable) {
      // Each RowValues takes a column name, a display label and a type code ("N", "D", "DT", "T",
      // "NS"). The material, warehouse and office-location labels come from session settings, so
      // the headings follow each session's naming.
      List fields = new ArrayList();
      fields.add(new RowValues("ID", "ID", "N"));
      fields.add(new RowValues("DateTransfered", "Date Transferred", "D"));
      fields.add(new RowValues("DateTime", "Date Registered", "D"));
      // DateTime and DateTime_ are separate columns, shown as the registration date and the
      // registration time.
      fields.add(new RowValues("DateTime_", "Time Registered", "DT"));
      fields.add(new RowValues("RawMaterial", settings.getMaterialLabel(), "T"));
      fields.add(new RowValues("Qty", "Qty", "NS"));
      fields.add(new RowValues("SSID", "Source Stock ID", "N"));
      fields.add(new RowValues("SourceWareHouse", "Source " + settings.getWareHouseLabel(), "T"));
      fields.add(new RowValues("SourceOfficeLocation", "Source " + settings.getOfficeLocationLabel(), "T"));
      fields.add(new RowValues("DSID", "Dest Stock ID", "N"));
      fields.add(new RowValues("DestWareHouse", "Dest " + settings.getWareHouseLabel(), "T"));
      fields.add(new RowValues("DestOfficeLocation", "Dest " + settings.getOfficeLocationLabel(), "T"));
      fields.add(new RowValues("UserID", "Done By", "N"));
      return fields;
   }

   @Override
   public String getServletInfo() {
      // Returns the same string as the servlet name in the annotation.
      return "RawM_StockTransferView_Query";
   }
}
