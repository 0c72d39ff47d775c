/*
 * Renders an HTML page of QR codes for one warehouse's stock, drawn in the browser by the
 * qrcode.min.js script it loads. renderPage checks module access, queries the stock report
 * filtered by the WID warehouse, the location filter and the session's allowed locations, and
 * packs the rows into numbered payloads. writeQrCodeBlock turns each payload into a bordered,
 * page-breaking box plus a script that draws the code. All blocks sit inside one wrapper div,
 * which is closed before the page is written out.
 */
package app.stock;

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

/**
 * Servlet implementation class StocksViewExportQRCode
 */
@WebServlet(name = "StocksViewExportQRCode", urlPatterns = { "/StocksViewExportQRCode", "/StocksViewExportQRCode.jsp" })
public class StocksExportQRCode extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
            SessionSettings settings) {
        // Session setup and the access check for modules 102 and 103 run before any output is
        // built.
        AppHelper.initClientSession(request, response, settings, db);
        AppHelper.checkModuleAccess2(request, settings, db, "102,103", true);
        String scriptName = AppHelper.getScriptName(request);
        String headerBuffer = "";
        StringBuilder pageBody = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        AppHelper.appendHtml(pageBody,
                "<script src='res/js/qrcode.min.js'></script>" + "<div style=\"    margin-bottom: 10px;\n" +
                        "    clear: both;\n" +
                        "    float: left;\n" +
                        "    width: 100%;\n" +
                        "    max-width: 100%;\">");

        int warehouseID = AppHelper.getWarehouseIdParam(request,"WID");
        // With no positive WID, no query runs and the page holds only the empty wrapper div.
        if (warehouseID > 0) {
            String locationID = AppHelper.locationFilterValue(request, settings, db, "102");

            Map<String, String> filterInfo = new HashMap<>();
            filterInfo.put("WareHouseID", warehouseID + "");
            if (AppHelper.isNotBlank(locationID)) filterInfo.put("LocationID", locationID);
            if (AppHelper.isNotBlank(settings.allowedLocations)) filterInfo.put("LocationIDs", settings.allowedLocations);
            // Rows are sorted by the first column, so pages number the stock in a stable order.
            filterInfo.put("orderby", "1");
            ResultSetWrapper dbResult = db.query("SELECT " + DefaultReport.select(filterInfo));

            // stock lines are packed five per QR code, as ID:units:product separated by commas (so the units go ungrouped)
            StringBuilder codes = new StringBuilder();
            // counter counts rows in the current payload; page numbers the blocks, starting at 1.
            int counter = 0, page = 0;
            while (dbResult.next()) {
                counter++;
                if (counter > 1) {
                    codes.append(",");
                }
                codes.append(
                        dbResult.getString("ID") + ":" + AppHelper.formatUnitCount(dbResult.getString("UnitsInStock")).replace(",", "") +
                                ":" + AppHelper.escapeProductName(dbResult.getString("Product")));
                // A full group of five is flushed as a payload shaped like
                // "|page,row,row,row,row,row|", and the counter and buffer restart.
                if (counter == 5) {
                    page++;
                    writeQrCodeBlock(settings, pageBody, page, "|" + page + "," + codes + "|");
                    counter = 0;
                    codes = new StringBuilder();
                }
            }
            // Flushes any last partial group of one to four rows; if the query returns no rows, no
            // block is written.
            if (counter > 0) {
                page++;
                writeQrCodeBlock(settings, pageBody, page, "|" + page + "," + codes + "|");
            }
        }

        AppHelper.appendHtml(pageBody, "</div>");
        AppHelper.writeOutput(request, response, db, settings,
                AppHelper.translateText(settings, ""), pageBody,
                rpMode);

    }

    // Builds one printable box: a page label above a square div, then a script that draws the QR
    // code of codes into that div, found by an id made from the payload's hash.
    public void writeQrCodeBlock(SessionSettings settings, StringBuilder pageBody, int page, String codes) {

        // Both grow factors are 10 percent of the base size, so size and innerSize always come out
        // equal. If sizeFor returned 200, increment is 20 and both are 220; the box is then 230 px
        // wide and 250 px tall, leaving room for the page label.
        float width = 10, height = 10;
        int size = AppHelper.sizeFor(codes.length());
        int defaultSize = size;
        int increment = (int) (width / 100 * size);
        size = defaultSize + increment;

        increment = (int) (height / 100 * defaultSize);
        int innerSize = defaultSize + increment;

        AppHelper.appendHtml(pageBody, "<div style=\"border:1px dotted #ccc; margin:50px; text-align: center; " +
                "float: left; " +
                "width:" + (size + 10) + "px;" +
                " height:" + (size + 20 + 10) + "px;" +
                "clear: both;" +
                "page-break-after:always;" +
                "\" >" +
                "<span style=\"display:block;\">" + page + "</span>" +
                "<div style=\"margin:5px; width:" + innerSize + "px; height:" + innerSize + "px;\" " +
                "id='_" + codes.hashCode() + "_'></div>" +
                "</div>" +
                "<script type=\"text/javascript\">\n" +
                "(new QRCode(document.getElementById(\"_" + codes.hashCode() + "_\"), {\n" +
                "width: " + (innerSize - 5) + ",\n" +
                "height: " + (innerSize - 5) + "\n" +
                "})).makeCode('" + AppHelper.escapeJsString(codes) + "');\n" +
                "</script>");
    }

    @Override
    public String getServletInfo() {
        return "Whou_View";
    }

}
