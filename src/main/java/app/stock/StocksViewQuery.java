/*
 * Configures the generic data query page for the current stock view: it fixes the report ID,
 * module path and title, builds the core SQL and declares the columns. handleAction requires
 * access to module 102 or 103 and then delegates to the DataQueryServlet base class. getCoreSql
 * adds two computed value columns in front of the standard stock select. getFields chooses its
 * columns from feature settings and the cost access right.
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
 * Servlet implementation class StocksView_Query
 */
@WebServlet(name = "StocksView_Query", urlPatterns = { "/StocksView_Query", "/StocksView_Query.jsp" })
public class StocksViewQuery extends DataQueryServlet {


	// The dataSourceId, modulePath and pageTitle arguments are ignored in favour of report 12 and
	// this servlet's own path and title.
	@Override
	public String handleAction(HttpServletRequest request, HttpServletResponse response,
			final StringBuilder output, DbConnector db,
			SessionSettings settings, int dataSourceId, String modulePath,
			String pageTitle,
			String scriptName, String sourceTable) {
    int reportId=12;
    String viewModulePath="StocksView_Query";
    String filterPanelTitle=" Stock View ";
    // checkModuleAccess2 is given the pair of modules 102 and 103 as a list, unlike the
    // single-module check used by the other pages.
    AppHelper.checkModuleAccess2(request, settings, db, "102,103", true);
    return super.handleAction(request, response, output, db, settings,
                reportId, viewModulePath, filterPanelTitle,
                scriptName, sourceTable);
	}

  @Override
	public String getCoreSql(HttpServletRequest request, final StringBuilder output, DbConnector db,
			SessionSettings settings,String sourceTable) {
     // The location filter is read in the context of module 102, the same module passed to the
     // location picker on the sheet page.
     String locationID = AppHelper.locationFilterValue(request, settings, db, "102");
     Map<String,String> filterinfo = new HashMap<>();
     if (AppHelper.isNotBlank(locationID)) filterinfo.put("LocationID",locationID);
     if (AppHelper.isNotBlank(settings.allowedLocations))  filterinfo.put("LocationIDs",settings.allowedLocations);       

     // Stock value and sales value are calculated per row by multiplying the unit price by the
     // units in stock; for example, 4 units with a unit cost of 2.50 give a stock value of 10.00.
     return "SELECT  (`UnitCostPrice`*`UnitsInStock` ) as `StockValue`,(`SellingPrice`*`UnitsInStock` ) as `SalesValue` , " +
          DefaultReport.select(filterinfo);
	}

  @Override
	public List<RowValues> getFields(DbConnector db, SessionSettings settings,String sourceTable) {
		// Columns are listed in display order, with optional groups placed in the middle, so the
		// positions of later columns change with the settings.
		List<RowValues> fields = new ArrayList<>();

		fields.add(new RowValues("ID", "ID","N"));
		fields.add(new RowValues("Status", "Status","B"));
		fields.add(new RowValues("WID", settings.getWareHouseLabel()+" ID", "N"));
		fields.add(new RowValues("WareHouse", settings.getWareHouseLabel(), "T"));
		fields.add(new RowValues("SupplierID", settings.getSupplierLabel()+" ID", "N"));
		fields.add(new RowValues("Supplier", settings.getSupplierLabel(), "T"));
		fields.add(new RowValues("PID", settings.getProductLabel()+" ID", "N"));
		fields.add(new RowValues("Product", settings.getProductLabel(), "T"));
		fields.add(new RowValues("Measure", "Measure", "T"));
    // The barcode column is included only when the barcode scanner setting is 1.
    if (settings.getBarcodeScanner()==1) {
      fields.add(new RowValues("Barcode", "Barcode", "T"));
    }
		fields.add(new RowValues("LastSID", "Last Stock-Intake ID", "N"));
		fields.add(new RowValues("LastStockDate", "Last Stock Date", "D"));
		fields.add(new RowValues("LastSoldDate", "Last Sold Date", "D"));
		// Category and class columns appear only when product attributes are enabled, with both ID
		// columns listed before the two name columns.
		if (settings.getSettingInt("UseProductsAttributes")==1){
			fields.add(new RowValues("CategoryID", settings.getItemCategoryLabel()+" ID", "N"));
			fields.add(new RowValues("ClassID", settings.getItemClassLabel()+" ID", "N"));

			fields.add(new RowValues("Category", settings.getItemCategoryLabel(), "T"));
			fields.add(new RowValues("Class", settings.getItemClassLabel(), "T"));
		}
		// Expiry columns are shown only when stock expiry is switched on.
		if (settings.getSettingInt("StockExpires")==1){
      fields.add(new RowValues("ExpireDate", "Expire Date", "D"));
		  fields.add(new RowValues("DaysToExpire", "Days To Expire", "NF"));
		}
		fields.add(new RowValues("UnitsInStock", "Units In Stock", "NS"));
		fields.add(new RowValues("Currency", "Currency", "T"));
		fields.add(new RowValues("SellingPrice", "Selling Price", "NF"));

    // The unit cost and the two computed value columns need access right 243; the SQL computes the
    // values either way, but other users do not see them.
    if (settings.isAccessAllowed(243)){
        fields.add(new RowValues("UnitCostPrice", "Unit Cost Price", "NF"));
		    fields.add(new RowValues("StockValue", "Stock Value", "NS"));
        fields.add(new RowValues("SalesValue", "Sales Value", "NS"));
    }
		fields.add(new RowValues("ReOderLevel", "Re-Oder Level", "N"));

		fields.add(new RowValues("LocationID", settings.getOfficeLocationLabel()+" ID", "N"));
		fields.add(new RowValues("OfficeLocation",settings.getOfficeLocationLabel(), "T"));
		return fields;
	}

	@Override
	public String getServletInfo() {
		return "StocksView_Query";
	}

}
