/*
 * Defines the raw-material stock usage report on the shared data-query framework. handleAction
 * fixes the data source, module path and title, then runs the access check on "128,129" before
 * delegating. getCoreSql builds the SELECT from the request's location filter and the session's
 * allowed locations. getFields lists the report columns with their type postfixes.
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
    name="RawM_StockUsageView_Query",
    urlPatterns={
            "/RawM_StockUsageView_Query",
            "/RawM_StockUsageView_Query.jsp",
    }
)
public class RawMStockUsageViewQueryServlet extends DataQueryServlet{

// The access check runs before the base handler, so a request that fails it does not reach the
// query.
@Override
public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output, 
        DbConnector db, SessionSettings userSession, int dataSourceId, 
                String modulePath, String pageTitle, String scriptName, String sourceTable){
    // The incoming dataSourceId, modulePath and pageTitle are always overwritten, so callers cannot
    // change them.
    dataSourceId=17;
    modulePath = "RawM_StockUsageView_Query";
    pageTitle = AppHelper.translate(userSession, userSession.getMaterialLabel()) + " Stock Usage View ";
    AppHelper.checkModuleAccess2(request,userSession,db,"128,129",true);
    return super.handleAction(request, response, output, db, userSession, dataSourceId, modulePath, pageTitle, scriptName, sourceTable);
}

// The condition map carries the request's location filter under "LocationID" and the session's
// allowed locations under "LocationIDs", each only when non-blank, plus "orderby". The
// "StockIntakeEditLimit" setting is passed to the builder. Only the "SELECT " keyword is added
// here; DefaultReport supplies the rest of the statement.
@Override
public String getCoreSql(HttpServletRequest req, StringBuilder output, DbConnector db, SessionSettings userSession, String sourceTable ) {
    String locationIDs = AppHelper.locationFilter(req, userSession, db);
    Map<String, String> condition = new HashMap<String, String>();
    if (AppHelper.isNotBlank(locationIDs)) condition.put("LocationID", locationIDs);
    if (AppHelper.isNotBlank(userSession.allowedLocations)) condition.put("LocationIDs", userSession.allowedLocations);
    condition.put("orderby", "1");
    return "SELECT " + DefaultReport.buildRawMaterialUsedSelectQuery(userSession.getSettingOrZero("StockIntakeEditLimit"), condition);
}

//report fields postfix: S=>Sum value, F=>Float value , N=>Numeric value, T=>Text value, H=>Hide value, C=>Graph-Colour value, D=>Date to datespan, DT=>DateTime

@Override
public List<RowValues> getFields(DbConnector db, SessionSettings userSession, String sourceTable){
    // The order of this list is the column order of the report. The "NS" columns (Qty and Amount)
    // use the sum postfix, and the currency and cost columns appear only when permission 243 is
    // granted.
    List<RowValues> rows = new ArrayList<RowValues>();
    rows.add(new RowValues("ID", "ID", "N"));    
    rows.add(new RowValues("BatchRefNo", "Batch/RefNo", "T"));    
    rows.add(new RowValues("DateTime", "Date", "D"));    
    rows.add(new RowValues("DateTime_", "Time", "DT"));    
    rows.add(new RowValues("StockID", "StockID", "N"));    
    rows.add(new RowValues("RawMaterialID", AppHelper.translate(userSession, userSession.getMaterialLabel())+"-ID", "N"));
    rows.add(new RowValues("Measure", "Measure", "T"));    
    rows.add(new RowValues("Qty", "Qty", "NS"));    
    rows.add(new RowValues("Note", "Note", "T"));    
    rows.add(new RowValues("WareHouseID", userSession.getWareHouseLabel()+" ID", "N"));    
    rows.add(new RowValues("WareHouse", userSession.getWareHouseLabel(), "T"));    
    rows.add(new RowValues("DateEntry", "Entry Date", "D"));    
    rows.add(new RowValues("DateEntry_", "Entry Time", "DT"));    
    if (userSession.isAccessAllowed(243)) {
        rows.add(new RowValues("Currency", "Currency", "T"));    
        rows.add(new RowValues("UnitCostPrice", "Unit Cost Price", "NF"));    
        rows.add(new RowValues("Amount", "Amount", "NS"));    
    }
    rows.add(new RowValues("LocationID", userSession.getOfficeLocationLabel() + " ID" , "N"));    
    rows.add(new RowValues("OfficeLocation", userSession.getOfficeLocationLabel(), "T"));    
    return rows;
}

// Returns the same string used as the module path in handleAction.
@Override
public String getServletInfo() {
    return "RawM_StockUsageView_Query";
}
}
