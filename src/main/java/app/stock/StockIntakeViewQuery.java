/*
 * Lists stock intake records through the generic query servlet by overriding three of its hooks.
 * handleAction fixes the data source, module path and page title, checks module access and then
 * hands the request to the parent. getCoreSql builds the row query from
 * DefaultReport.stockIntakeQuery, narrowed by the chosen location and the session's allowed
 * locations. getFields declares the column keys, header labels and type codes, and adds the cost
 * columns only for users holding permission 243.
 */
package app.stock;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.db.DbConnector;
import app.error.RowValues;
import app.query.DataQueryServlet;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DefaultReport;

@WebServlet(name = "StockIntakeView_Query", urlPatterns = {"/StockIntakeView_Query", "/StockIntakeView_Query.jsp"})
public class StockIntakeViewQuery extends DataQueryServlet {

    @Override
    public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output, DbConnector db, SessionSettings settings, int dataSourceId, String modulePath, String pageTitle, String scriptName, String sourceTable) {
        // The parent receives 13 in place of the incoming dataSourceId, so whatever value the
        // caller passed is ignored.
        int ex = 13;
        // Both parameters are overwritten before being passed up, so the caller's module path and
        // title never reach the parent.
        modulePath = "StockIntakeView_Query";
        pageTitle = " Stock-" + settings.getIntakeLabel() + " View ";
         // The access check for module "93" runs before the parent does any work for this request.
         AppHelper.checkModuleAccess2(request, settings, db, "93", true);
        return super.handleAction(request, response, output, db, settings, ex, modulePath, pageTitle, scriptName, sourceTable);
    }

    @Override
    public String getCoreSql(HttpServletRequest request, StringBuilder output, DbConnector db, SessionSettings session, String sourceTable) {
         String locationId = AppHelper.locationFilter(request, session, db);
        Map<String, String> params = new HashMap<>();
        // Only non-blank values become filter entries, so an absent location leaves the key out of
        // the map entirely.
        if (AppHelper.isNotBlank(locationId)) {
            params.put("LocationID", locationId);
        }
        if (AppHelper.isNotBlank(session.allowedLocations)) {
            params.put("LocationIDs", session.allowedLocations);
        }
        params.put("orderby", "1");
        // The returned text begins after the SELECT keyword, so the keyword is prefixed here; the
        // StockIntakeEditLimit session setting is passed through with the filters.
        return "SELECT " + DefaultReport.stockIntakeQuery(session.getSettingOrZero("StockIntakeEditLimit"), params);

    }

    @Override
    public List<RowValues> getFields(DbConnector db, SessionSettings session, String sourceTable) {
        List<RowValues> cols = new ArrayList<RowValues>();

        // Each column takes a key, a header label and a type code; the supplier, product, notes,
        // warehouse and location headers come from session labels, so they follow the configured
        // wording.
        cols.add(new RowValues("ID", "ID", "N")); 
        cols.add(new RowValues("BatchRefNo", "Batch/RefNo", "T"));  
        cols.add(new RowValues("DatePurchased", "Date Purchased", "D")); 
        cols.add(new RowValues("DateRegistered", "Date Registered", "D")); 
        // This second registration column uses its own key with the "DT" code and is headed as the
        // time of registration.
        cols.add(new RowValues("DateRegistered_", "Time Registered", "DT")); 
        cols.add(new RowValues("StockID", "StockID", "N")); 
        cols.add(new RowValues("SupplierID", session.getSupplierLabel() + " ID", "N"));
        cols.add(new RowValues("Supplier", session.getSupplierLabel(), "T")); 
        cols.add(new RowValues("ProductID", session.getProductLabel() + " ID", "N"));
        cols.add(new RowValues("Product", session.getProductLabel(), "T")); 
        cols.add(new RowValues("Measure", "Measure", "T"));
        cols.add(new RowValues("Qty", "Qty", "NS")); 
        cols.add(new RowValues("Notes", session.getItemNotesLabel(), "T")); 
        cols.add(new RowValues("WareHouseID", session.getWareHouseLabel() + " ID", "N")); 
        cols.add(new RowValues("WareHouse", session.getWareHouseLabel(), "T")); 
        cols.add(new RowValues("UserID", "Registered By", "N")); 
        // Without permission 243, Currency, UnitCostPrice and Amount are left out, and every later
        // column moves up three places.
        if (session.isAccessAllowed(243))
        {            cols.add(new RowValues("Currency", "Currency", "T"));
        cols.add(new RowValues("UnitCostPrice", "Unit Cost Price", "NF")); 
        cols.add(new RowValues("Amount", "Amount", "NS"));
        }
        cols.add(new RowValues("isProduction", "is Production", "B"));  
        cols.add(new RowValues("LocationID", session.getOfficeLocationLabel() + " ID", "N")); 
        cols.add(new RowValues("OfficeLocation", session.getOfficeLocationLabel(), "T")); 
        return cols;
    }

    @Override
    public String getServletInfo() {
        return "StockIntakeView_Query";
    }

}
