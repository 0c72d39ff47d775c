/*
 * Renders a printable receipt for one stock usage batch: a header with date, registering user and
 * remarks taken from the first matching row, then one table line per usage row with quantity, unit
 * price and amount, and closing totals. Rows are selected by BatchRefNo from the ID parameter
 * and/or by BatchID, scoped to the resolved location and the allowed locations. The result set is
 * read once for the header, rewound, and read again for the lines. On a failure the footer holds
 * the message and the title is just " Printer".
 */
package app.stock;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.error.IntCounter;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

@WebServlet(name = "StockUsagePrinter", urlPatterns = {"/StockUsagePrinter", "/StockUsagePrinter.jsp"})
public class StockUsagePrinterServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(req, resp, settings, db);
        AppHelper.checkModuleAccess2(req, settings, db, "251", true);
        final String scriptName = AppHelper.getScriptName(req);

        StringBuilder outText = new StringBuilder();
        int rpMode = AppHelper.getIntParam(req, "rpMode");

        String receiptTitle = "";
        try {
            if (false) throw new SQLException();
            String id = AppHelper.getRawParam(req, "ID");
            String sbID = AppHelper.getRawParam(req, "BatchID");

            // The location comes from resolveLocationId using the request, rather than straight
            // from settings.getLocationId() as on the edit page.
            String userLocId = AppHelper.resolveLocationId(req, settings, db);
            String filterQuery = null;

            Map<String, String> whereList = new HashMap<>();
            // With neither ID nor BatchID given, only the location keys filter the query and the
            // receipt lists whatever rows they match.
            if (AppHelper.hasValue(id)) {
                whereList.put("BatchRefNo", id);
            }
            if (AppHelper.hasValue(sbID)) {
                whereList.put("BatchID", sbID);
            }

            if (AppHelper.hasValue(userLocId)) {
                whereList.put("LocationID", userLocId);
            }
            if (AppHelper.hasValue(settings.allowedLocations)) {
                whereList.put("LocationIDs", settings.allowedLocations);
            }

            // The first argument is "0" here, where the edit page passes the StockIntakeEditLimit
            // setting, and no Editable key is added.
            filterQuery = DefaultReport.buildDetailedStockUsedQuery("0", whereList);

            ResultSetWrapper receiptRS = db.query("SELECT " + filterQuery);
            if (!receiptRS.next()) {
                // An empty match reaches the footer through the generic catch, leaving
                // receiptTitle empty.
                throw new ConnectionException("Record  not found ");
            }

            // id is replaced by the stored BatchRefNo, and the header fields come from the first
            // row only.
            id = receiptRS.getString("BatchRefNo");
            String dateTimeIncurred = receiptRS.getString("DateTime") + " " + receiptRS.getString("DateTime_");
            String regBy = receiptRS.getString("UserID");
            String note = receiptRS.getString("ANotes");
            // Rewinding is needed so the line loop below starts again at the first row instead of
            // skipping it.
            receiptRS.beforeFirst();
            receiptTitle = "Stock Usage";

            AppHelper.appendHtml(outText, ""
                    + "    \n"
                    + "    <div class=\"clear customer_id_info\" style=\"width:100%; \">"
                    + "       <table class=\"table table-condensed table-striped\" >"
                    + "<tr><td>" + AppHelper.translateWord(settings, "Date/Time") + ": </td>" + "<td class=\"left3 bold\" >  " + AppHelper.formatDateInZoneFormat(settings.timeZoneOffset, settings.getDateFormat(), dateTimeIncurred) + "</td>" + "</tr>"
                    + "<tr>"
                    + "<td>" + AppHelper.translateWord(settings, "Registered By") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + AppHelper.escapeHtml(regBy) + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + AppHelper.translateWord(settings, "Remarks") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + AppHelper.escapeHtml(note) + "</td>"
                    + "</tr>"
                    + "</table>"
                    + "</div>"
            );
            AppHelper.appendHtml(outText, ""
                    + "    <hr class=\"clear\" width=\"100%\" />"
                    + "    <table  class=\"table table-condensed table-striped\" >"
                    + "       \t<thead><tr><th class=\"left\" >S/N</th><th>" + AppHelper.translateWord(settings, "Description") + "</th>"
                    + "<th>" + settings.getWareHouseLabel() + "</th>"
                    + "<th>" + AppHelper.translateWord(settings, "Stock-ID") + "</th>"
                    + "<th>" + AppHelper.translateWord(settings, "Qty") + "</th>" + "<th>" + AppHelper.translateWord(settings, "Unit Price") + "</th><th>" + AppHelper.translateWord(settings, "Amount") + "</th>"
                    + "</tr>"
                    + "       \t</thead>"
                    + "       \t<tbody>"
            );

            //Load all Items Record
            int counter = 0;
            int rowToggle = 0;
            double totalQty = 0;
            double totalAmount = 0;
            while (receiptRS.next()) {
                if (rowToggle == 1) {
                    rowToggle = 0;
                } else {
                    rowToggle = 1;
                }
                counter++;
                // totalQty sums the raw Qty of each row, whatever its measure.
                totalQty += receiptRS.getRoundedDouble("Qty");
                // Each line's amount is UnitCostPrice × Qty × ToGCRate, e.g. 2.50 × 4 × 1 = 10.00;
                // it is added to totalAmount and repeated in the Amount cell.
                totalAmount += receiptRS.getRoundedDouble("UnitCostPrice") * receiptRS.getRoundedDouble("Qty") * receiptRS.getRoundedDouble("ToGCRate");

                // A fresh counter starting at 1 is made for each row and handed to
                // formatQuantityRecorded; the value it holds afterwards scales the unit price, so
                // if it stays 1 the unit price is UnitCostPrice × ToGCRate.
                IntCounter measureCounter = new IntCounter(1);

                String qty = AppHelper.formatQuantityRecorded(receiptRS.getRoundedDouble("Qty"), receiptRS.getString("Measure"), receiptRS.getString("MeasureC"), measureCounter);
                double unitPrice = receiptRS.getRoundedDouble("UnitCostPrice") * receiptRS.getRoundedDouble("ToGCRate") * measureCounter.getValue();
                AppHelper.appendHtml(outText, ""
                        + "<tr>"
                        + "<td class=\"left\">" + counter + "</td>"
                        + "<td>" + AppHelper.escapeHtml(receiptRS.getString("Note")) + "</td>"
                        + "<td>" + AppHelper.escapeHtml(receiptRS.getString("WareHouse")) + "</td>"
                        + "<td>" + AppHelper.escapeHtml(receiptRS.getString("StockID")) + "</td>"
                        + "<td>" + qty + "</td>"
                        + "<td>" + AppHelper.formatNumberDigits(unitPrice, 2) + "</td>"
                        + "<td>" + settings.getCurrencyHtmlEntity() + AppHelper.formatNumberDigits(receiptRS.getRoundedDouble("UnitCostPrice") * receiptRS.getRoundedDouble("Qty") * receiptRS.getRoundedDouble("ToGCRate"), 2) + "</td>"
                        + "</tr>"
                );

            }
            AppHelper.appendHtml(outText, ""
                    + "</tbody>"
                    + "</table>"
                    + "    <div class=\"thankyou_totals right\"  style=\"width:100%; \">"
                    + "     <label>"
                    + AppHelper.translateWord(settings, "Total Qty:  ") + "<span  class=\"bold bold2\">  " + AppHelper.formatNumberDigits(totalQty, 2) + "</span>"
                    + "            </label>"
                    + "     <br/><label>"
                    + AppHelper.translateWord(settings, "Total Amount:  ") + "<span  class=\"bold bold2\">  " + settings.getCurrencyHtmlEntity() + AppHelper.formatNumberDigits(totalAmount, 2) + "</span>"
                    + "            </label>"
                    + "    </div>"
                    + "    \n"
            );

            // The rows are released once both passes over the result set are done.
            receiptRS.refreshRows();

            AppHelper.appendHtml(outText, ""
                    + "    <hr class=\"clear\" width=\"100%\" />"
            );


        } catch (SQLException ex) {
            // SQL errors are logged with the last query; other failures, such as the not-found
            // case, go to the footer.
            AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, settings, getServletInfo());
        } catch (Exception ex) {
            settings.setFooterBuffer(ex.getMessage());
        }
        // Written in every case; after a failure the title is " Printer", since receiptTitle is
        // set only once the first row has loaded.
        AppHelper.writeOutput(req, resp, db, settings, receiptTitle + " Printer", outText, rpMode);
    }


    @Override
    public String getServletInfo() {
        return "StockUsagePrinter";
    }

}
