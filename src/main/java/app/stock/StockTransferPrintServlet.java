/*
 * Prints read-only details of one or more stock transfers, with no mode switch and no database
 * writes. The optional ID and IDs parameters become the TransferID and TransferIDS keys of the map
 * passed to DefaultReport.stockTransferQuery. Every returned row is rendered as a two-column table
 * of product, quantity, dates, source and destination stock, remarks and user, and the combined
 * HTML is written once at the end.
 */
package app.stock;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.error.IntCounter;

@WebServlet(name = "StockTransferPrint", urlPatterns = {"/StockTransferPrint", "/StockTransferPrint.jsp"})

public class StockTransferPrintServlet extends BaseServlet {

    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnector db, final SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);

        // Uses checkModuleAccess2 with module 106, while the batch and delete pages call
        // checkModuleAccess.
        AppHelper.checkModuleAccess2(request, settings, db, "106", true);
        AppHelper.getScriptName(request);
        String html = "";
        final StringBuilder sb = new StringBuilder();
        final int mode = AppHelper.getIntParam(request, "rpMode");

        final String ID = AppHelper.getParamText(request, "ID");
        String IDs = AppHelper.getParamText(request, "IDs");

        Map<String, String> paramMaps = new HashMap<>();
        // ID and IDs are independent: either, both or neither may be added, and with neither the
        // query is built from an empty map.
        if (AppHelper.isNotBlank(ID)) {
            paramMaps.put("TransferID", ID);
        }

        if (AppHelper.isNotBlank(IDs)) {
            paramMaps.put("TransferIDS", IDs);
        }

        ResultSetWrapper rs = db.query("SELECT " + DefaultReport.stockTransferQuery(settings.getSettingOrZero("StockIntakeEditLimit"), paramMaps));

        // Each matching transfer gets its own table followed by a horizontal rule, so several IDs
        // print as stacked blocks.
        while(rs.next()){

            // A fresh IntCounter of 1 is made for every row before its quantity is formatted.
            IntCounter tf2 = new IntCounter(1);
            String qty = AppHelper.formatQuantityRecorded(rs.getRoundedDouble("Qty"), rs.getString("Measure"), rs.getString("MeasureC"), tf2);

            AppHelper.appendHtml(sb, "<table class=\"table table-condensed table-striped\" >");
            AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.translate(settings, "Stock Transfer ID") + ": </td><td><span >" + rs.getString("ID") + "</span> </td></tr>");
            AppHelper.appendHtml(sb, "<tr><td>" + settings.getProductLabel() + ":</td><td><span >" + rs.getString("Product") + "</span></td></tr>");
            AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.translate(settings, "Quantity:  ") + "</td><td><span >" + qty + "</span></td></tr>");

            // Both the transfer date and the registration date are followed by the same DateTime_
            // column.
            AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.translate(settings, "Date/Time Transfered") + ": </td><td><span >" + rs.getString("DateTransfered") + " " + rs.getString("DateTime_") + "</span></td></tr>");
            AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.translate(settings, "Date/Time Registered") + ": </td><td><span >" + rs.getString("DateTime") + " " + rs.getString("DateTime_") + "</span></td></tr>");

            AppHelper.appendHtml(sb, "<tr><td></td><td></td></tr>");
            AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.translate(settings, "Source") +" "+AppHelper.translate(settings, "Stock ID") + ":</td><td><span >  " + rs.getString("SSID") + "</span></td></tr>");
            AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.translate(settings, "Source") + " " + settings.getWareHouseLabel() + ":</td><td><span >" + rs.getString("SourceWareHouse") + "</span></td></tr>");
            // Office-location rows are added only when getMultiOfficeLocation returns 1.
            AppHelper.appendHtml(sb, settings.getMultiOfficeLocation() == 1 ? "<tr><td>" + AppHelper.translate(settings, "Source") + " " + settings.getOfficeLocationLabel() + ":</td><td><span >" + rs.getString("SourceOfficeLocation") + "</span></td></tr>" : "");

            AppHelper.appendHtml(sb, "<tr><td></td><td></td></tr>");
            AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.translate(settings, "Destination")+" "+ AppHelper.translate(settings, "Stock ID") + ":</td><td><span >  " + rs.getString("DSID") + "</span></td></tr>");
            AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.translate(settings, "Destination") + " " + settings.getWareHouseLabel() + ":</td><td><span >" + rs.getString("DestWareHouse") + "</span></td></tr>");
            AppHelper.appendHtml(sb, settings.getMultiOfficeLocation() == 1 ? "<tr><td>" + AppHelper.translate(settings, "Destination") + " " + settings.getOfficeLocationLabel() + ":</td><td><span >" + rs.getString("DestOfficeLocation") + "</span></td></tr>" : "");

            AppHelper.appendHtml(sb, "<tr><td></td><td></td></tr>");
            AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.translate(settings, "Remarks") + ": </td><td><span >" + rs.getString("Remarks") + "</span></td></tr>");
            // Only the user id is printed here, without the full name the delete page adds.
            AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.translate(settings, "Transfered By") + ": </td><td><span >" + rs.getString("UserID") + "</span></td></tr>");
            AppHelper.appendHtml(sb, "</table> \n<hr/>");

        }

        rs.refreshRows();

        // The rpMode read at the start is used only here; the rendering above is the same for
        // every mode.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Stock Transfer Details"), sb, mode);

    }

    @Override
    public String getServletInfo() {
        return "StockTransferPrint";
    }

}
