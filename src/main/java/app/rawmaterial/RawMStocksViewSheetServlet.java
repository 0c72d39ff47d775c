/*
 * Renders raw-material stock as a wide sheet with one column per enabled warehouse plus a total.
 * With rpMode 1, 2, 3 or 8, renderPage loads the warehouses, then the active materials, then runs
 * one stock query per material to fill a grid of strings. Modes 4 and 5 produce no body, and any
 * other mode shows the filter form (location filter and material picker). Every path ends in
 * writeOutput with the same title.
 */
package app.rawmaterial;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "RawM_StocksViewSheet", urlPatterns = {"/RawM_StocksViewSheet", "/RawM_StocksViewSheet.jsp"})
public class RawMStocksViewSheetServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response,
 DbConnector db, SessionSettings userSession) {
        // The session and access checks run before any query or output.
        AppHelper.checkSession(request, response, userSession, db);
        AppHelper.checkModuleAccess2(request,userSession,db,"130,131",true);
        String callerPageName = AppHelper.getScriptName(request);
        ResultSetWrapper cr;
        String rawmaterialIDs = "";
        String targetTotal = "";
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        StringBuilder out = new StringBuilder();
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 8: {
              String locationIDs = AppHelper.locationFilterValue(request, userSession, db, "130");
                if (AppHelper.isPresent(AppHelper.getRequestValue(request, "RawMaterialIDs" ))) {
                    // The submitted material IDs are reduced by toIdList to a comma-separated list
                    // of numbers before they go into the IN clause below.
                    rawmaterialIDs = toIdList(AppHelper.getRequestString(request, "RawMaterialIDs"));
                }
                String sql = " select `ID`, `Name` from `warehouses` where `Enabled`=1 " ;
                if (AppHelper.isNotBlank(locationIDs)) {
                    // A comma-separated filter becomes an IN list; a single ID becomes an equality
                    // test.
                    if (locationIDs.contains(",")) {
                        sql += " and `LocationID` in (" + locationIDs + ")";
                    } else {
                        sql += " and `LocationID`=" + locationIDs;
                    }
                }
                if (AppHelper.isNotBlank(userSession.allowedLocations)) {
                    sql += " and `LocationID` in (" + userSession.allowedLocations + ")";
                }                
                sql += " order by `ID` asc";
                cr = db.query(sql);
                int nWarehouses = db.getRowCount(cr);
                // With no warehouses or no materials the switch breaks early, and writeOutput
                // still runs with an empty body.
                if (nWarehouses == 0) {
                    break;
                }
                // xWareHouseIds maps each warehouse column to its warehouse ID, in the same ID
                // order as the header names.
                int xWareHouseIds[] = new int[nWarehouses];
                sql = " select `ID`, `Name`,`Measure` from `rawmaterials` where `Status`=1 ";
                if (AppHelper.isNotBlank(rawmaterialIDs)) {
                    sql += " and `ID` in (" + rawmaterialIDs + ")";
                }
                sql += " order by `ID` asc";
                ResultSetWrapper cr2 = db.query(sql);
                int n = db.getRowCount(cr2);
                if (n == 0) {
                    break;
                }
                int col;
                // The grid has a header row plus one row per material, and the columns are RID,
                // name, UM, one per warehouse and Total. Example: 3 warehouses and 5 materials
                // give 6 rows by 7 columns.
                String data[][] = new String[n + 1][nWarehouses + 4];
                data[0][col = 0] = "RID";
                data[0][++col] = userSession.getMaterialLabel() + " Name";
                data[0][++col] = "UM";
                int wc = -1;
                while (cr.next()) {
                    wc++;
                    xWareHouseIds[wc]=cr.getInt("ID");
                    data[0][3 + wc] = cr.getString("Name");
                }
                cr.refreshRows();
                data[0][3 + nWarehouses] = "Total";
                // The same condition map is reused for every material, and only "RawMaterialID"
                // changes per row. A non-blank session allowed-locations value is written last
                // under "LocationIDs", replacing a comma-separated request filter stored under
                // that key.
                Map<String, String> condition = new HashMap<String, String>();
                condition.put("UnitsInStock" , "0");
                if (AppHelper.isNotBlank(locationIDs)) {
                    if (locationIDs.contains(",")) {
                        condition.put("LocationIDs" , locationIDs);
                    } else {
                        condition.put("LocationID" , locationIDs);
                    }
                }
                if (AppHelper.isNotBlank(userSession.allowedLocations)) {
                    condition.put("LocationIDs" , userSession.allowedLocations);
                }
                condition.put("WareHouseEnabled", "1");
                for (int row = 0; cr2.next(); row++) {
                    data[row + 1][col = 0] = cr2.getString("ID");
                    data[row + 1][++col] = cr2.getString("Name");
                    data[row + 1][++col] = cr2.getString("Measure");
                    condition.put("RawMaterialID" , cr2.getString("ID"));
                    ResultSetWrapper cr3 = db.query("SELECT " + DefaultReport.buildRawmStocksQuery(condition));
                    while (cr3.next()) {
                        // Stock rows for a warehouse not in the header give an index below 0 and
                        // are skipped; cells with no stock row stay null.
                        int ci=AppHelper.indexOfId(xWareHouseIds, cr3.getInt("WID"));
                        if (ci>=0) data[row + 1][3+ci] = AppHelper.formatNumber(cr3.getRoundedDouble("UnitsInStock"), 2);
                    }
                    cr3.refreshRows();
                }
                cr2.refreshRows();
                // Each row's total sums the warehouse cells parsed back from their formatted text.
                // Example: 2.00 and 3.50 give 5.50.
                for (int x=1;x<n + 1;x++){//rows
                    double total=0.0;
                    for (int i=3;i<nWarehouses+3;i++){//cols
                        total+=AppHelper.parseDoubleValue(data[x][i]);
                    }
                    data[x][3+nWarehouses] = AppHelper.formatNumber(total, 2);
                }
                AppHelper.appendTableHtml(out, AppHelper.prepareTable(data,3), false, true, 0, rpMode);
                break;
            }
            // Modes 4 and 5 break with nothing added, so only the page shell is written.
            case 4:
            case 5:
            {
                break;
            }
            default:{
                AppHelper.appendPageHeader(out, userSession, callerPageName );
                AppHelper.appendLocationFilter(out, userSession, "", "130","","",true);
                AppHelper.appendPopupPicker(out, userSession,"rawmaterialpicker", "RawMaterialIDs", "", AppHelper.translate(userSession,userSession.getMaterialLabel()+"(s)")  , false);
                AppHelper.appendFormFooter(out, userSession, callerPageName, 4);
            }
        }
        AppHelper.writeOutput(request, response, db, userSession, AppHelper.translate(userSession, "View") + " " + userSession.getMaterialLabel() + "-"+AppHelper.translate(userSession,"Stocks")+" " + AppHelper.translate(userSession, userSession.getWareHouseLabel()) + "-"+AppHelper.translate(userSession,"Wide Sheet"), out, rpMode);
    }

    // Splits on commas, trims each part, and drops blank or non-numeric parts, rejoining the
    // parsed numbers. Example: "12, x,,007" gives "12,7", and null gives "". An empty result adds
    // no ID filter to the material query.
    private static String toIdList(String ids) {
        StringBuilder sb = new StringBuilder();
        if (ids == null) return "";
        for (String part : ids.split(",")) {
            String v = part.trim();
            if (v.isEmpty()) continue;
            long id;
            try {
                id = Long.parseLong(v);
            } catch (NumberFormatException e) {
                continue;
            }
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        return sb.toString();
    }

    @Override
    public String getServletInfo() {
        return "RawM_StocksViewSheet";
    }

}
