/*
 * Lists raw-material stock intake records as a report built on the shared query servlet.
 * handleAction fixes the data source, module path and page title and checks module access before
 * passing control to the inherited handling. getCoreSql builds the SELECT from a map of optional
 * location filters, and getFields declares the report columns with labels taken from the session
 * settings. The cost columns appear only for sessions that hold access code 243.
 */
package app.rawmaterial;

import app.db.DbConnector;
import app.error.RowValues;
import app.query.DataQueryServlet;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@WebServlet(name = "RawM_StockIntakeView_Query", urlPatterns = { "/RawM_StockIntakeView_Query",
		"/RawM_StockIntakeView_Query.jsp" })
public class RawMaterialStockIntakeView extends DataQueryServlet {

	@Override
	public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output,
			DbConnector db, SessionSettings settings, int dataSourceId, String modulePath, String pageTitle, String scriptName,
			String sourceTable) {

		// The incoming dataSourceId, modulePath and pageTitle are always replaced here, so callers cannot
		// choose another data source or report name.
		dataSourceId = 16;
		modulePath = "RawM_StockIntakeView_Query";
		pageTitle = AppHelper.translate(settings, settings.getMaterialLabel()) + " Stock-" + settings.getIntakeLabel()
				+ " View ";

		// The access check runs before anything is passed to the inherited handling.
		AppHelper.checkModuleAccess2(request, settings, db, "124,126,125,127", true);

		return super.handleAction(request, response, output, db, settings, dataSourceId, modulePath, pageTitle, scriptName, sourceTable);
	}

	@Override
	public String getCoreSql(HttpServletRequest request, StringBuilder output, DbConnector db, SessionSettings settings,
			String sourceTable) {
		// The location filter is resolved against module codes 124 and 126, a narrower list than
		// the four codes checked in handleAction.
		final String locationId = AppHelper.locationFilterValue(request, settings, db, "124,126");

		Map<String, String> bucket = new HashMap<String, String>();
		// Blank values are left out of the map rather than stored as empty strings, so the builder
		// only receives filters that were actually set.
		if (AppHelper.isNotBlank(locationId)) {
			bucket.put("LocationID", locationId);
		}
		// The session's allowed-location list goes in under its own key, LocationIDs. It can be
		// present together with the single LocationID filter.
		if (AppHelper.isNotBlank(settings.allowedLocations)) {
			bucket.put("LocationIDs", settings.allowedLocations);
		}

		// Orders the rows by the first selected column.
		bucket.put("orderby", "1");

		// The builder returns the query without its leading keyword, so "SELECT " is prepended
		// here. The StockIntakeEditLimit setting is passed as zero when it is unset.
		return "SELECT " + DefaultReport.buildDetailedStockIntakeRawmQuery(settings.getSettingOrZero("StockIntakeEditLimit"), bucket);
	}

	@Override
	public List<RowValues> getFields(DbConnector db, SessionSettings settings, String sourceTable) {
		List<RowValues> fields = new ArrayList<RowValues>();

		fields.add(new RowValues("ID", "ID", "N"));
		fields.add(new RowValues("BatchRefNo", "Batch/RefNo", "T"));
		fields.add(new RowValues("DatePurchased", "Date Purchased", "D"));
		fields.add(new RowValues("DateRegistered", "Date Registered", "D"));
		// DateRegistered_ is declared with type DT and labelled as the time, while DateRegistered
		// above is type D.
		fields.add(new RowValues("DateRegistered_", "Time Registered", "DT"));
		fields.add(new RowValues("StockID", "StockID", "N"));
		fields.add(new RowValues("SupplierID", settings.getSupplierLabel() + " ID", "N"));
		fields.add(new RowValues("Supplier", settings.getSupplierLabel(), "T"));
		fields.add(new RowValues("RawMaterialID", AppHelper.translate(settings, settings.getMaterialLabel()) + "-ID", "N"));
		fields.add(new RowValues("RawMaterial", settings.getMaterialLabel(), "T"));
		fields.add(new RowValues("Measure", "Measure", "T"));
		fields.add(new RowValues("Qty", "Qty", "NS"));
		fields.add(new RowValues("Notes", "Description", "T"));
		fields.add(new RowValues("WareHouseID", settings.getWareHouseLabel() + " ID", "N"));
		fields.add(new RowValues("WareHouse", settings.getWareHouseLabel(), "T"));
		fields.add(new RowValues("UserID", "Registered By", "N"));
		// Currency, UnitCostPrice and Amount are added only with access code 243. All other
		// columns stay in the same order either way.
		if (settings.isAccessAllowed(243)) {

			fields.add(new RowValues("Currency", "Currency", "T"));
			fields.add(new RowValues("UnitCostPrice", "Unit Cost Price", "NF"));
			fields.add(new RowValues("Amount", "Amount", "NS"));
		}
		fields.add(new RowValues("LocationID", settings.getOfficeLocationLabel() + " ID", "N"));
		fields.add(new RowValues("OfficeLocation", settings.getOfficeLocationLabel(), "T"));

		return fields;
	}

	@Override
	public String getServletInfo() {
		return "RawM_StockIntakeView_Query";
	}

}
