/*
 * Serves the stock transfer listing through the generic data query servlet. handleAction checks
 * access to module "106" and fixes the data source, module path and title. getCoreSql supplies the
 * query, and getFields names each result column with its heading.
 */
package app.stock;

import app.db.DbConnector;
import app.error.RowValues;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@WebServlet(name = "StockTransferView_Query", 
    urlPatterns = {"/StockTransferView_Query", "/StockTransferView_Query.jsp"})
public class StockTransferViewQueryServlet extends app.query.DataQueryServlet{

    @Override
    public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder output, DbConnector dbobj, SessionSettings ss, int dataSourceId, String modulePath, String pageTitle, String scriptName, String sourceTable) {
        // The dataSourceId, modulePath and pageTitle passed in by the caller are always replaced
        // by these fixed values.
        dataSourceId = 14;
        modulePath = "StockTransferView_Query";
        pageTitle = " Stock Transfer View ";
        
        // The module "106" access check runs before the inherited handler builds or runs any
        // query.
        AppHelper.checkModuleAccess2(request, ss, dbobj, "106", true);
                
        return super.handleAction(request, response, output, dbobj, ss, dataSourceId, modulePath, pageTitle, scriptName, sourceTable);
    }

    // The query is the stockTransferQuery text prefixed with SELECT. It is built from the
    // StockIntakeEditLimit session setting and a fresh extras map that is not read again here.
    @Override
    public String getCoreSql(HttpServletRequest request, StringBuilder output, DbConnector dbobj, SessionSettings sessionSettings, String sourceTable) {
  
         HashMap extras = new HashMap();

         String sql = "SELECT "
                 + DefaultReport.stockTransferQuery(sessionSettings.getSettingOrZero("StockIntakeEditLimit"), extras);
                 
                 
        return sql;        
        
    }

    // Each entry pairs a result column with a heading. Product, warehouse and office location
    // headings come from session labels, so the source warehouse heading reads "Source " followed
    // by the warehouse label.
    @Override
    public List<RowValues> getFields(DbConnector dbobj, SessionSettings ss, String sourceTable) {
        
        List fields = new ArrayList();
        
        fields.add(new RowValues("ID", "ID", "N"));
        fields.add(new RowValues("DateTransfered", "Date Transferred", "D"));
        fields.add(new RowValues("DateTime", "Date Registered", "D"));
        fields.add(new RowValues("DateTime_", "Time Registered", "DT"));
        fields.add(new RowValues("Product", ss.getProductLabel(), "T"));
        fields.add(new RowValues("Qty", "Qty", "NS"));
        fields.add(new RowValues("SSID", "Source Stock ID", "N"));
        fields.add(new RowValues("SourceWareHouse", "Source "+ss.getWareHouseLabel(), "T"));
        fields.add(new RowValues("SourceOfficeLocation", "Source " + ss.getOfficeLocationLabel(), "T"));
        fields.add(new RowValues("DSID", "Dest Stock ID", "N"));
        fields.add(new RowValues("DestWareHouse", "Dest " + ss.getWareHouseLabel(), "T"));
        fields.add(new RowValues("DestOfficeLocation", "Dest " + ss.getOfficeLocationLabel(), "T"));
        fields.add(new RowValues("Remarks", "Remarks", "T"));
        fields.add(new RowValues("UserID", "Done By", "N"));
        
        return fields;
    }

    @Override
    public String getServletInfo() {
        return "StockTransferView_Query";
    }
    
}
