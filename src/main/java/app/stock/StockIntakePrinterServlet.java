/*
 * Renders a printable report of one stock-intake batch. A filter map is built from the request's
 * batch reference number, BatchID, location filter and the session's location list, and then
 * handed to the shared intake-item query. Batch-level header values come from the first row; the
 * cursor is then rewound and every row becomes a line of an item table with running totals. Text
 * from the database passes through escapeHtml before it enters the markup. When nothing matches, a
 * not-found error is recorded, and writeOutput runs in every case with whatever HTML was built.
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

@WebServlet(name = "StockIntakePrinter", urlPatterns = {"/StockIntakePrinter", "/StockIntakePrinter.jsp"})
public class StockIntakePrinterServlet extends BaseServlet {

    ///stockreport
    @Override
    public void renderPage(
            HttpServletRequest request,
            HttpServletResponse response,
            DbConnector c,
            SessionSettings s) {
        AppHelper.checkSession(request, response, s, c);
        // Any one of access codes 90, 92, 91 or 93 grants entry to this report.
        AppHelper.checkModuleAccess2(request, s, c, "90,92,91,93", true);
        String scriptName = AppHelper.getScriptName(request);
        String reply = "";
        StringBuilder sb = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        ResultSetWrapper rs;
        String reportTitle = "";
        try {
            if (false) throw new SQLException();
            String id = AppHelper.getStringParam(request, "ID");
            ///id holds the batch reference number
            String batchID = AppHelper.getStringParam(request, "BatchID");
            // The location filter is resolved from the request and session against access codes 90
            // and 92.
            String locationID = AppHelper.locationFilterValue(request, s, c, "90,92");

            // Only non-blank values become filters; an absent parameter narrows nothing.
            Map<String, String> m = new HashMap<String, String>();
            if (AppHelper.isNotBlank(id)) {
                m.put("BatchRefNo", id);
            }
            if (AppHelper.isNotBlank(batchID)) {
                m.put("BatchID", batchID);
            }
            if (AppHelper.isNotBlank(locationID)) {
                m.put("LocationID", locationID);
            }
            // multi-location filter
            if (AppHelper.isNotBlank(s.locationIds)) {
                m.put("LocationIDs", s.locationIds);
            }
            // The edit-limit argument is the fixed "0" here, unlike the edit page, which passes
            // its StockIntakeEditLimit setting.
            rs = c.query("SELECT " + DefaultReport.defaultStockIntakeItemQuery("0", m));
            if (rs.next()) {
                // Supplier, warehouse, remarks, dates and tax or payment figures are read once
                // from the first row as batch-level values.
                String referenceNumber = rs.getString("BatchRefNo");
                String date = rs.getString("DatePurchased");
                String dateRegisteredAndTime = rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_");
                String timeRegistered = rs.getString("DateRegistered_");
                String userID = rs.getString("UserID");
                // Despite its name, customer holds the supplier's ID and name, e.g. "12 : Acme".
                String customer = rs.getString("SupplierID") + " : " + rs.getString("Supplier");
                String warehouse = rs.getString("WareHouse");
                String officeLocation = rs.getString("OfficeLocation");
                int currencyID = rs.getInt("Currency");
                String remarks = rs.getString("ANotes");
                int isProductionOnly = rs.getInt("isProduction");
                reportTitle = AppHelper.translateWord(s, "Stock-" + s.getIntakeLabel() + "");
                if (isProductionOnly == 1) {
                    reportTitle = AppHelper.translateWord(s, "Production Intakes");
                }
                double purchaseTotalAmount = rs.getDoubleValue("PurchaseAmount");
                // Withholding tax and paid amount each add a total line only when greater than
                // zero.
                double iWHTax = rs.getDoubleValue("WHTax");
                double amountPaid = rs.getDoubleValue("PaidAmount");
                // Rewinding means the item loop below lists the first row as well.
                rs.beforeFirst();

                // Values from the database are escaped, while labels and the formatted date cells
                // are inserted as returned; the office row appears only when multi-location is 1.
                AppHelper.appendHtml(sb,
                        "    \n"
                        + "    <div class=\"clear customer_id_info\" style=\"width:100%;\"><div  style=\"width:45%; float:left;\">    \t\n"
                        + "<table   class=\"table table-condensed table-striped table-bordered\">"
                        + "<tr><td>" + s.getSupplierLabel() + ":</td>"
                        + "<td class=\"left3 bold\" >  " + escapeHtml(customer) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + s.getWarehouseLabel() + ":</td>"
                        + "<td class=\"left3 bold\" >  " + escapeHtml(warehouse) + "</td>"
                        + "</tr>"
                        + (s.getMultiLocation() == 1 ? "<tr><td>" + s.getOfficeLabel() + ":</td>"
                        + "<td class=\"left3 bold\" >  " + escapeHtml(officeLocation) + "</td>"
                        + "</tr>" : "")
                        + "<tr>"
                        + "<td>" + AppHelper.translateWord(s, "Remarks") + ": </td>"
                        + "<td class=\"left3 bold\" >  " + escapeHtml(remarks) + "</td>"
                        + "</tr>"
                        + "</table>"
                        + "</div>"
                        + "<div  style=\"width:45%; margin-left:10%;float:left;\">"
                        + "    \t\n"
                        + "<table class=\"table table-condensed table-striped table-bordered\">"
                        + "<tr>"
                        + "<td>" + AppHelper.translateWord(s, "Batch/Ref-No") + ": </td>"
                        + "<td class=\"left3 bold\" >  " + escapeHtml(referenceNumber) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translateWord(s, "Date") + " " + (isProductionOnly == 1 ? AppHelper.translateWord(s, "Produced") : AppHelper.translateWord(s, "Purchased")) + ":</td>"
                        + "<td class=\"left3 bold\" >  " + AppHelper.formatPurchaseDate(s.timeZone, s.getDateFormat(), date, timeRegistered) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translateWord(s, "Date/Time Registered") + ": </td>"
                        + "<td class=\"left3 bold\" >  " + AppHelper.formatDateTimeCell(s.timeZone, s.getDateFormat(), dateRegisteredAndTime) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translateWord(s, "Registered By") + ": </td>"
                        + "<td class=\"left3 bold\" >  " + escapeHtml(userID) + ":" + escapeHtml(s.getUserName(userID)) + "</td>"
                        + "</tr>"
                        + "</table>"
                        + "</div>"
                        + "</div>"
                );
                // Cells carrying the scriptName_prem class hold prices and amounts; the link after
                // the totals removes them all from the page.
                AppHelper.appendHtml(sb,
                        "    <hr class=\"clear\" width=\"100%\" />"
                        + "    <table    class=\"table table-condensed table-striped\"  >"
                        + "       \t<thead><tr><th class=\"left\" >S/N</th><th>" + AppHelper.translateWord(s, "Description") + "</th>"
                        + "<th>" + s.getNotesLabel() + "</th>"
                        + "<th>" + AppHelper.translateWord(s, "Stock-ID") + "</th>"
                        + "<th>" + AppHelper.translateWord(s, "Qty") + "</th>"
                        + "<th class=\"" + scriptName + "_prem\">" + AppHelper.translateWord(s, "Unit Price") + "</th>"
                        + "<th class=\"" + scriptName + "_prem\">" + AppHelper.translateWord(s, "Other Cost") + "</th>"
                        + "<th class=\"" + scriptName + "_prem\">" + AppHelper.translateWord(s, "Amount") + "</th>"
                        + "</tr>"
                        + "       \t</thead>"
                        + "       \t<tbody>"
                );

                int k = 0;
                boolean changedColor = false;
                double totalQty = 0;
                double totalOC = 0;
                double totalAmt = 0;
                while (rs.next()) {
                    if (changedColor) {
                        changedColor = false;
                    } else {
                        changedColor = true;
                    }
                    k++;
                    // Other cost and amount are both scaled by Qty, e.g. Qty 4, unit cost 2.50 and
                    // other cost 0.50 add 10 to the amount and 2 to other costs.
                    totalQty += rs.getDoubleValue("Qty");
                    totalOC += rs.getDoubleValue("OtherCost") * rs.getDoubleValue("Qty");
                    totalAmt += rs.getDoubleValue("UnitCostPrice") * rs.getDoubleValue("Qty");
                    // The counter starts at 1 and is passed to formatQuantityRecorded; its value
                    // after that call scales the unit-price and other-cost cells, while the amount
                    // cell uses the raw Qty.
                    IntCounter iCounter = new IntCounter(1);
                    AppHelper.appendHtml(sb,
                            "<tr><td class=\"left\">" + k + "</td>"
                            + "<td>" + escapeHtml(rs.getString("Product")) + "</td>"
                            + "<td>" + escapeHtml(rs.getString("Notes")) + "</td>"
                            + "<td>" + escapeHtml(rs.getString("StockID")) + "</td>"
                            + "<td>" + AppHelper.formatQuantityRecorded(rs.getDoubleValue("Qty"), rs.getString("Measure"), rs.getString("MeasureC"), iCounter) + "</td>"
                            + "<td class=\"" + scriptName + "_prem\">" + AppHelper.formatAmountDigits(rs.getDoubleValue("UnitCostPrice") * iCounter.getValue(), 2) + "</td>"
                            + "<td class=\"" + scriptName + "_prem\">" + AppHelper.formatAmountDigits(rs.getDoubleValue("OtherCost") * iCounter.getValue(), 2) + "</td>"
                            + "<td class=\"" + scriptName + "_prem\">" + AppHelper.formatAmountWithCurrency(rs.getDoubleValue("UnitCostPrice") * rs.getDoubleValue("Qty"), s.getCurrencySymbol(currencyID)) + "</td></tr>");

                }
                //output total
                AppHelper.appendHtml(sb, "</tbody></table>"
                        + "    <div class=\"thankyou_totals right\"  style=\"width:100%; \">"
                        + "     <label>" + AppHelper.translateWord(s, "Total Qty:  ") + "<span  class=\"bold bold2\">  " + AppHelper.formatAmountDigits(totalQty, 2) + "</span></label>"
                        + (totalOC > 0 ? "     <br/><label class=\"" + scriptName + "_prem\" >" + AppHelper.translateWord(s, "Total Other Costs") + ": <span  class=\"bold bold2\">  " + s.getCurrencySymbol(currencyID) + AppHelper.formatAmountDigits(totalOC, 2) + "</span></label>" : "")
                        + "     <br/><label class=\"" + scriptName + "_prem\" >" + AppHelper.translateWord(s, "Total Amount") + ": <span  class=\"bold bold2\">  " + s.getCurrencySymbol(currencyID) + AppHelper.formatAmountDigits(totalAmt, 2) + "</span></label>"
                        + (iWHTax > 0 ? "     <br/><label class=\"" + scriptName + "_prem\" >" + AppHelper.translateWord(s, "WithHolding-Tax") + ": <span  class=\"bold bold2\">  " + s.getCurrencySymbol(currencyID) + AppHelper.formatAmountDigits(iWHTax, 2) + "</span></label>" : "")
                        + (amountPaid > 0 ? "     <br/><label class=\"" + scriptName + "_prem\" >" + AppHelper.translateWord(s, "Amount Paid") + ": <span  class=\"bold bold2\">  " + s.getCurrencySymbol(currencyID) + AppHelper.formatAmountDigits(amountPaid, 2) + "</span></label>" : "")
                        + "     <br/><a class=\"hideonprint noaclickevent " + scriptName + "_prem\" onclick=\"$('." + scriptName + "_prem').remove()\">" + AppHelper.translateWord(s, "Remove Prices and Amount") + "</a>"
                        + "    </div>"
                        + "    \n");
                rs.release();
                AppHelper.appendHtml(sb, "    <hr class=\"clear\" width=\"100%\" />");
            } else {
                // With no matching row the error reaches the generic catch below, leaving
                // reportTitle empty.
                throw new ConnectionException("Record  not found ");
            }
        } catch (SQLException sqlE) {
            // SQL errors are logged with the last query and the servlet name; any other exception
            // becomes a session error.
            AppHelper.logSqlErrorNamed(c.getLastQuery(), sqlE, s, getServletInfo());
        } catch (Exception rx) {
            s.addError(rx.getMessage());
        }
        // When the batch is not found, the title is just the translated word for Printer.
        AppHelper.writeOutput(request, response, c, s, reportTitle + " " + AppHelper.translateWord(s, "Printer"), sb, rpMode);
    }

    // Replaces the five HTML-significant characters with entities, e.g. A<B & "C" becomes A&lt;B
    // &amp; &quot;C&quot;; every other character is copied unchanged.
    private static String escapeHtml(String value) {
        // A null value becomes the text "null" instead of failing.
        String text = String.valueOf((Object) value);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    @Override
    public String getServletInfo() {
        // This name is also passed to the SQL error log in the catch above.
        return "StockIntakePrinter";
    }

}
