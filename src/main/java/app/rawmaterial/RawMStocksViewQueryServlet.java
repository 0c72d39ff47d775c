/*
 * Defines the raw-material stock level report on the shared data-query framework. handleAction
 * fixes the data source, module path and title, then runs the access check on "130,131" before
 * delegating. getCoreSql filters by the location value resolved for "130" and by the session's
 * allowed locations. getFields lists the columns with their type postfixes.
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

@WebServlet(
    name="RawM_StocksView_Query",
    urlPatterns={
        "/RawM_StocksView_Query",
        "/RawM_StocksView_Query.jsp",
    })
public class RawMStocksViewQueryServlet extends DataQueryServlet{

// The access check runs before the base handler, so a request that fails it does not reach the
// query.
@Override
public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output, 
        DbConnector db, SessionSettings userSession, int dataSourceId, 
                String modulePath, String pageTitle, String scriptName, String sourceTable){
    // dataSourceId, modulePath and pageTitle are fixed here whatever the caller passed.
    dataSourceId=15;
    modulePath = "RawM_StocksView_Query";
    pageTitle = AppHelper.translate(userSession, userSession.getMaterialLabel()) + " Stock View ";
    AppHelper.checkModuleAccess2(request,userSession,db,"130,131",true);
    return super.handleAction(request, response, output, db, userSession, dataSourceId, modulePath, pageTitle, scriptName, sourceTable);
}

    
// Unlike the usage report, no "orderby" key is set, so ordering is left to
// DefaultReport.buildRawmStocksQuery. Each location key is added only when its value is non-blank.
@Override
public String getCoreSql(HttpServletRequest request, StringBuilder output, DbConnector db, SessionSettings userSession, String sourceTable ) {
   String locationIDs = AppHelper.locationFilterValue(request, userSession, db, "130");
   Map<String, String> condition = new HashMap<String, String>();
    if (AppHelper.isNotBlank(locationIDs)) condition.put("LocationID", locationIDs);
    if (AppHelper.isNotBlank(userSession.allowedLocations)) condition.put("LocationIDs", userSession.allowedLocations);
   return "SELECT " + DefaultReport.buildRawmStocksQuery(condition);
}

//report fields postfix: S=>Sum value, F=>Float value , N=>Numeric value, T=>Text value, H=>Hide value, C=>Graph-Colour value, D=>Date to datespan, DT=>DateTime

@Override
public List<RowValues> getFields(DbConnector db, SessionSettings userSession, String sourceTable){
    // The order of this list is the column order of the report. UnitsInStock and StockValue use
    // the "NS" postfix; Currency is always shown, but unit cost and stock value need permission
    // 243.
    List<RowValues> rows = new ArrayList<RowValues>();
    rows.add(new RowValues("ID", "ID", "N"));    
    rows.add(new RowValues("ReOderLevel", "Re-Oder Level", "N"));    
    rows.add(new RowValues("LastSID", "Last Stock-Intake ID", "N"));    
    rows.add(new RowValues("LastStockDate", "Last Stock Date", "D"));    
    rows.add(new RowValues("WID", userSession.getWareHouseLabel()+" ID", "N"));    
    rows.add(new RowValues("WareHouse", userSession.getWareHouseLabel(), "T"));    
    rows.add(new RowValues("SupplierID", userSession.getSupplierLabel()+" ID", "N"));    
    rows.add(new RowValues("Supplier", userSession.getSupplierLabel(), "T"));    
    rows.add(new RowValues("RID", AppHelper.translate(userSession, userSession.getMaterialLabel())+"-ID", "N"));
    rows.add(new RowValues("RawMaterial", userSession.getMaterialLabel(), "T"));    
    rows.add(new RowValues("Measure", "Measure", "T"));    
    rows.add(new RowValues("UnitsInStock", "Units In Stock", "NS"));    
    rows.add(new RowValues("Currency", "Currency", "T"));    
    if (userSession.isAccessAllowed(243)) {
        rows.add(new RowValues("UnitCostPrice", "Unit Cost Price", "NF"));    
        rows.add(new RowValues("StockValue", "Stock Value", "NS"));    
    }
    rows.add(new RowValues("LocationID", userSession.getOfficeLocationLabel() + " ID" , "N"));    
    rows.add(new RowValues("OfficeLocation", userSession.getOfficeLocationLabel(), "T"));    
    return rows;
}

// Returns the same string used as the module path in handleAction.
@Override
public String getServletInfo() {
    return "RawM_StocksView_Query";
}
}
