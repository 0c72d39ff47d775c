/*
 * Renders a printable detail sheet for one or more raw-material stock transfers. The ID and IDs
 * request parameters become the TransferID and TransferIDS filters for
 * DefaultReport.buildStockTransferQuery. Each returned row becomes its own HTML table followed by
 * a horizontal rule, accumulated in bfr. The buffer is written once with a fixed title. The
 * servlet only reads data: there is no transaction or rpMode branching, and rpMode is passed
 * through to writeOutput.
 */
package app.rawmaterial;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.IntCounter;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

@WebServlet(
    name = "RawM_StockTransferPrint",
    urlPatterns = {"/RawM_StockTransferPrint", "/RawM_StockTransferPrint.jsp"}
)
public class StockTransferPrintServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse res, DbConnector db, SessionSettings s) {
        AppHelper.checkSession(req, res, s, db);
        // Access is checked with checkModuleAccess2 against module 133, whereas the sibling
        // servlets use checkModuleAccess.
        AppHelper.checkModuleAccess2(req, s, db, "133", true);

        AppHelper.getScriptName(req);
        String titleText = "";
        StringBuilder bfr = new StringBuilder();
        int rpMode = AppHelper.getIntParam(req, "rpMode");//read report visual mode
        String query;
        String ID, IDs;
        ResultSetWrapper rsf1;
        ID = AppHelper.getParamValue(req, "ID");
        IDs = AppHelper.getParamValue(req, "IDs");
        Map<String, String> QueF = new HashMap<>();
        // Either, both or neither filter may be set; when both parameters are blank the map is
        // empty and the query is built without any transfer filter.
        if (AppHelper.isNotBlank(ID)) {
            QueF.put("TransferID", ID);
        }
        if (AppHelper.isNotBlank(IDs)) {
            QueF.put("TransferIDS", IDs);
        }
        // The StockIntakeEditLimit setting is handed to the query builder just as in the
        // batch-update servlet, keeping the row set consistent between the two.
        query = DefaultReport.buildStockTransferQuery(s.getSettingOrZero("StockIntakeEditLimit"), QueF);
        query = "SELECT " + query;
        rsf1 = db.query(query);

        while (rsf1.next()) {
            // A fresh counter starting at 1 is created per row and passed to
            // formatQuantityRecorded together with the Measure and MeasureC columns to build the
            // quantity text.
            IntCounter indexC = new IntCounter(1);
            String qtyStr = AppHelper.formatQuantityRecorded(rsf1.getRoundedDouble("Qty"),
                    rsf1.getString("Measure"),
                    rsf1.getString("MeasureC"),
                    indexC);
            // The office-location rows for source and destination are added only when the
            // multi-office setting equals 1. Both date rows append the DateTime_ column after
            // their own date column.
            AppHelper.appendHtml(bfr, "<table class=\"table table-condensed table-striped\" >"
                    + "<tr><td>" + AppHelper.translateText(s, "Stock Transfer ID") + ": </td>"
                    + "<td><span >" + rsf1.getString("ID") + "</span> </td></tr>"
                    + "<tr><td>" + s.getMaterialLabel() + ":</td>"
                    + "<td><span >" + AppHelper.escapeHtml(rsf1.getString("RawMaterial")) + "</span></td></tr>"
                    + "<tr><td>" + AppHelper.translateText(s, "Quantity:  ") + "</td>"
                    + "<td><span >" + qtyStr + "</span></td></tr>"
                    + "<tr><td>" + AppHelper.translateText(s, "Date/Time Transfered") + ": </td>"
                    + "<td><span >" + rsf1.getString("DateTransfered") + " " + rsf1.getString("DateTime_") + "</span></td></tr>"
                    + "<tr><td>" + AppHelper.translateText(s, "Date/Time Registered") + ": </td>"
                    + "<td><span >" + rsf1.getString("DateTime") + " " + rsf1.getString("DateTime_") + "</span></td></tr>"
                    + "<tr><td></td><td></td></tr>"
                    + "<tr><td>" + AppHelper.translateText(s, "Source") + " " + AppHelper.translateText(s, "Stock ID") + ":</td>"
                    + "<td><span >  " + rsf1.getString("SSID") + "</span></td></tr>"
                    + "<tr><td>" + AppHelper.translateText(s, "Source") + " " + s.getWareHouseLabel() + ":</td>"
                    + "<td><span >" + rsf1.getString("SourceWareHouse") + "</span></td></tr>"
                    + ((s.getMultiOfficeLocation() == 1)
                    ? "<tr><td>" + AppHelper.translateText(s, "Source") + " " + s.getOfficeLocationLabel() + ":</td>"
                    + "<td><span >" + rsf1.getString("SourceOfficeLocation") + "</span></td></tr>" : "")
                    + "<tr><td></td><td></td></tr>"
                    + "<tr><td>" + AppHelper.translateText(s, "Destination") + " " + AppHelper.translateText(s, "Stock ID") + ":</td>"
                    + "<td><span >  " + rsf1.getString("DSID") + "</span></td></tr>"
                    + "<tr><td>" + AppHelper.translateText(s, "Destination") + " " + s.getWareHouseLabel() + ":</td>"
                    + "<td><span >" + rsf1.getString("DestWareHouse") + "</span></td></tr>"
                    + ((s.getMultiOfficeLocation() == 1)
                    ? "<tr><td>" + AppHelper.translateText(s, "Destination") + " " + s.getOfficeLocationLabel() + ":</td>"
                    + "<td><span >" + rsf1.getString("DestOfficeLocation") + "</span></td></tr>" : "")
                    + "<tr><td></td><td></td></tr>"
                    + "<tr><td>" + AppHelper.translateText(s, "Transfered By") + ": </td>"
                    + "<td><span >" + rsf1.getString("UserID")
                    + "</span></td></tr>"
                    + "</table> \n"
                    + "<hr/>");//main data
        }
        rsf1.refreshRows();
        // The title is translated, while bfr holds one table per transfer row, or nothing when the
        // query returned no rows.
        AppHelper.writeOutput(req, res, db, s, AppHelper.translateText(s, "Material Stock Transfer Details"), bfr, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "RawM_StockTransferPrint";
    }

}
