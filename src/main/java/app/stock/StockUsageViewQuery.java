/*
 * Configures the generic data query page for the stock usage view: it fixes the report ID, module
 * path and title, supplies the core SQL and declares the columns to show. handleAction checks
 * access for module 251 and then hands control to the DataQueryServlet base class. The base class
 * is expected to call getCoreSql and getFields while building the report.
 */
package app.stock;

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
 * Servlet implementation class StockUsageView_Query
 */
@WebServlet(name = "StockUsageView_Query", urlPatterns = { "/StockUsageView_Query", "/StockUsageView_Query.jsp" })
public class StockUsageViewQuery extends DataQueryServlet {

    // The dataSourceId, modulePath and pageTitle arguments are replaced by fixed values, so the
    // caller cannot change which report runs.
    @Override
    public String handleAction(HttpServletRequest request, HttpServletResponse response,
            final StringBuilder output, DbConnector db,
            SessionSettings settings, int dataSourceId, String modulePath,
            String pageTitle,
            String scriptName, String sourceTable) {
        int reportId = 17;
        String viewModulePath = "StockUsageView_Query";
        String filterPanelTitle = "Stock Usage View ";
        // Access to module 251 is checked before delegating, so the base class only runs for
        // permitted users.
        AppHelper.checkModuleAccess(request, settings, db, "251", true);
        return super.handleAction(request, response, output, db, settings, reportId, viewModulePath, filterPanelTitle,
                scriptName, sourceTable);
    }

    @Override
    public String getCoreSql(HttpServletRequest request, final StringBuilder output, DbConnector db,
            SessionSettings settings, String sourceTable) {
        // The location filter from the request is added only when non-blank, and the user's
        // allowed locations are added as a separate key, so both limits can apply together.
        String locationID = AppHelper.locationFilter(request, settings, db);
        Map<String, String> filterinfo = new HashMap<>();
        if (AppHelper.isNotBlank(locationID))
            filterinfo.put("LocationID", locationID);
        if (AppHelper.isNotBlank(settings.allowedLocations))
            filterinfo.put("LocationIDs", settings.allowedLocations);
        // The orderby entry is passed into the select builder together with the location filters.
        filterinfo.put("orderby", "1");

        // The stock intake edit limit setting is passed in with the filters; a missing setting is
        // read as zero by getSettingOrZero.
        return "SELECT " + DefaultReport
                .selectWithLimit(settings.getSettingOrZero("StockIntakeEditLimit"), filterinfo);
    }

    @Override
    public List<RowValues> getFields(DbConnector db, SessionSettings settings, String sourceTable) {
        // Each RowValues pairs a column name from the query with its display label and a type
        // code; the labels for product, warehouse, notes and office location come from the user's
        // settings.
        List<RowValues> fields = new ArrayList<>();

        fields.add(new RowValues("ID", "ID", "N"));
        fields.add(new RowValues("BatchRefNo", "Batch/RefNo", "T"));
        fields.add(new RowValues("DateTime", "Date", "D"));
        fields.add(new RowValues("DateTime_", "Time", "DT"));
        fields.add(new RowValues("StockID", "StockID", "N"));
        fields.add(new RowValues("ProductID", AppHelper.translateText(settings, settings.getProductLabel()) + "-ID", "N"));
        fields.add(new RowValues("Measure", "Measure", "T"));
        fields.add(new RowValues("Qty", "Qty", "NS"));
        fields.add(new RowValues("Note", settings.getItemNotesLabel(), "T"));
        fields.add(new RowValues("WareHouseID", settings.getWareHouseLabel() + " ID", "N"));
        fields.add(new RowValues("WareHouse", settings.getWareHouseLabel(), "T"));
        fields.add(new RowValues("DateEntry", "Entry Date", "D"));
        fields.add(new RowValues("DateEntry_", "Entry Time", "DT"));

        // The cost columns (currency, unit cost and amount) are listed only for users with access
        // right 243, so other users never see them.
        if (settings.isAccessAllowed(243)) {
            fields.add(new RowValues("Currency", "Currency", "T"));
            fields.add(new RowValues("UnitCostPrice", "Unit Cost Price", "NF"));
            fields.add(new RowValues("Amount", "Amount", "NS"));
        }

        // The office location columns always come last, after any cost columns.
        fields.add(new RowValues("LocationID", settings.getOfficeLocationLabel() + " ID", "N"));
        fields.add(new RowValues("OfficeLocation", settings.getOfficeLocationLabel(), "T"));
        return fields;
    }

    @Override
    public String getServletInfo() {
        return "StockUsageView_Query";
    }

}
