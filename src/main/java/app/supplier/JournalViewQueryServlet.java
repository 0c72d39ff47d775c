/*
 * Serves the supplier journal as a generic data source, with the shared query handling left to
 * DataQueryServlet. handleAction fixes the source id, module path and title, checks access to
 * module "110", then delegates to the base class with those values. The base class can then call
 * getCoreSql for the query text and getFields for the column list. The SQL comes from
 * DefaultReport.supplierJournalSql, which receives the JournalRevertionLimit setting and a filter
 * map.
 */
package app.supplier;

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

/**
 * Data source endpoint for the supplier journal view.
 */
@WebServlet(name = "Supp_JournalView_Query", urlPatterns = {"/Supp_JournalView_Query", "/Supp_JournalView_Query.jsp"})
public class JournalViewQueryServlet extends DataQueryServlet {

	@Override
	public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output, DbConnector d, SessionSettings settings, int dataSourceId, String modulePath, String pageTitle, String scriptName, String sourceTable) {

		// These values replace whatever the caller passed in, so this endpoint always uses data source 25
		// under its own name and title.
		dataSourceId = 25;
		modulePath = "Supp_JournalView_Query";
		pageTitle = "View " + settings
				.getSupplierLabel() + " " + settings.getFundNoteLabel() + "s";

		// The access check runs before delegation, so a request that fails it never reaches the
		// base query handling; module "110" is the same code JournalViewServlet checks.
		AppHelper.checkModuleAccess(request, settings, d, "110", true);

		return super.handleAction(request, response, output, d, settings, dataSourceId, modulePath, pageTitle, scriptName, sourceTable);

	}

	@Override
	public String getCoreSql(HttpServletRequest request, StringBuilder output, DbConnector d, SessionSettings settings, String sourceTable) {

		String whereLoc = AppHelper.locationFilter(request, settings, d);

		Map<String, String> filters = new HashMap<>();
		// Only non-blank values are put in the map, so an empty location choice adds no location
		// restriction. Any non-blank value, even a comma-separated one, goes under "LocationID"
		// here; JournalViewServlet instead puts comma-separated values under "LocationIDs".
		if (AppHelper.isNotBlank(whereLoc)) {
			filters.put("LocationID", whereLoc);
		}
		if (AppHelper.isNotBlank(settings.allowedLocations)) {
			filters.put("LocationIDs", settings.allowedLocations);
		}
		// Always set, so every query built here passes "orderby" = "1" to supplierJournalSql.
		filters.put("orderby", "1");

		// The result of supplierJournalSql is appended right after "SELECT ", so it has to begin
		// with the column list; JournalViewServlet builds the same way but puts a pager hint
		// between the two.
		return "SELECT " + DefaultReport.supplierJournalSql(settings.getSettingOrZero("JournalRevertionLimit"), filters);
	}

	@Override
	public List<RowValues> getFields(DbConnector d, SessionSettings settings, String sourceTable) {

		// Built fresh on each call. The supplier and location labels come from the session
		// settings, so the column titles follow the configured labels. The third argument of each
		// entry is a short type code.
		List<RowValues> manifest = new ArrayList<>();
		manifest.add(new RowValues("ID", "ID", "N"));
		manifest.add(new RowValues("Date", "Value Date", "D"));
		manifest.add(new RowValues("DateTime", "Date Wriiten", "D"));
		manifest.add(new RowValues("DateTime_", "Time Wriiten", "DT"));
		manifest.add(new RowValues("SupplierID", settings
				.getSupplierLabel() + " ID", "N"));
		manifest.add(new RowValues("SupplierName", settings
				.getSupplierLabel() + " Name", "T"));
		manifest.add(new RowValues("Currency", "Currency", "T"));
		manifest.add(new RowValues("Amount", "Amount", "NS"));
		manifest.add(new RowValues("Type", "Type", "N"));
		manifest.add(new RowValues("Remarks", "Remarks", "T"));
		manifest.add(new RowValues("LocationID", settings
				.getOfficeLocationLabel() + " ID", "N"));
		manifest.add(new RowValues("Issuedby", "Issued By", "N"));

		return manifest;
	}

	@Override
	public String getServletInfo() {
		return "Supp_JournalView_Query";
	}
}
