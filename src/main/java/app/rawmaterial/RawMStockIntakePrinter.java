/*
 * Renders a printable HTML page for one raw-material stock intake batch, chosen by request
 * parameters and limited by the caller's locations. After the session and module checks, a filter
 * map is built and handed to DefaultReport to form one query. The first row supplies the batch
 * header fields. The cursor is then rewound so every row is listed as an item line, with the
 * totals gathered in the same pass. Whether or not an error occurs, the assembled HTML is passed
 * to AppHelper.writeOutput.
 */
package app.rawmaterial;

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
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.AppHelper;
import app.web2.WebUtils;

/**
 * The servlet answers on both the bare path and the .jsp path, so either URL reaches the same
 * renderPage.
 */
@WebServlet(name = "RawM_StockIntakePrinter", urlPatterns = {"/RawM_StockIntakePrinter", "/RawM_StockIntakePrinter.jsp"})
public class RawMStockIntakePrinter extends BaseServlet {

    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnector db, final SessionSettings session) {
        // The session check runs before the module-access check, and both come before any
        // parameter is read or any query is run.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess2(request, session, db, "124,126,125,127", false);
        final String scriptName = AppHelper.getScriptName(request);
        String color = "";
        StringBuilder htmlPage = new StringBuilder();
        // rpMode is only passed through to writeOutput at the end; this method does not use it
        // otherwise.
        int rpMode = WebUtils.getIntParam(request, "rpMode");
        // thePageName stays empty if anything fails before it is set, so the title then reads just
        // " Printer".
        String thePageName = "";
        try {
            if (false) throw new SQLException();

            final String Batch = WebUtils.getParam(request, "ID");
            final String BatchID = WebUtils.getParam(request, "BatchID");
            // The location filter is resolved by AppHelper from the request and session rather
            // than read directly, so it can be blank even when the request names a location.
            final String LocationID = AppHelper.locationFilterValue(request, session, db, "124,126");

            // A key is added only for a non-blank value, so an absent parameter widens the search
            // instead of matching empty text; with no keys at all, the allowed-locations key may
            // be the only filter.
            final Map whereClouse = new HashMap();
            if (WebUtils.isNotBlank(Batch)) {
                whereClouse.put("BatchRefNo", Batch);
            }
            if (WebUtils.isNotBlank(BatchID)) {
                whereClouse.put("BatchID", BatchID);
            }
            if (WebUtils.isNotBlank(LocationID)) {
                whereClouse.put("LocationID", LocationID);
            }
            // The session's allowed locations are always applied when present, on top of any
            // single LocationID from the request.
            if (WebUtils.isNotBlank(session.allowedLocations)) {
                whereClouse.put("LocationIDs", session.allowedLocations);
            }

            // The builder's text is placed after a literal "SELECT ", so it must return the column
            // list and the rest of the statement without that keyword.
            ResultSetWrapper resultSet = db.query("SELECT "
                    + DefaultReport.buildDetailedStockIntakeRawmQuery("0", whereClouse));
            // A query with no rows raises ConnectionException. The general catch below turns it
            // into the session error message, and the page is written with an empty body.
            if (!resultSet.next()) {
                throw new ConnectionException("Record  not found ");
            }
            // Header values are read only from the first row and shown once for the whole batch.
            final String BatchRefNo = resultSet.getString("BatchRefNo");
            final String DatePurchased = resultSet.getString("DatePurchased");
            // The date and time parts come from two columns and are joined with a space, so the
            // formatter receives one combined date-time string.
            final String DateRegistered = resultSet.getString("DateRegistered") + " " + resultSet.getString("DateRegistered_");
            final String UserID = resultSet.getString("UserID");
            final String SupplierID = resultSet.getString("SupplierID") + " : " + resultSet.getString("Supplier");
            final String WareHouse = resultSet.getString("WareHouse");
            final String OfficeLocation = resultSet.getString("OfficeLocation");
            // This single currency, taken from the first row, is used for every line amount and
            // every total on the page.
            int Currency = resultSet.getInt("Currency");
            final String ANotes = resultSet.getString("ANotes");
            final double PurchaseAmount = resultSet.getRoundedDouble("PurchaseAmount");
            final double WHTax = resultSet.getRoundedDouble("WHTax");
            final double PaidAmount = resultSet.getRoundedDouble("PaidAmount");
            // rewind so the loop below lists every line of the batch
            resultSet.beforeFirst();
            // The title is built from session labels, so it follows the session's own terms for
            // material and intake.
            thePageName = session.getMaterialLabel() + " " + session.getIntakeLabel() + "";

            WebUtils.appendString(htmlPage, "    \n    "
                    + "<div class=\"clear customer_id_info\" style=\"width:100%;  \"><div  style=\"width:45%; float:left;\">    \t\n<table class=\"table table-condensed table-striped table-bordered\"><tr><td>" + session.getSupplierLabel() + ":</td>"
                    + "<td class=\"left3 bold\" >  " + AppHelper.escapeHtml(SupplierID) + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + session.getWareHouseLabel() + ":</td>"
                    + "<td class=\"left3 bold\" >  " + AppHelper.escapeHtml(WareHouse) + "</td>"
                    + "</tr>"
                    + (session.getMultiOfficeLocation() == 1 ? "<tr><td>" + session.getOfficeLocationLabel() + ":</td>"
                    + "<td class=\"left3 bold\" >  " + AppHelper.escapeHtml(OfficeLocation) + "</td>"
                    + "</tr>" : "")
                    + "<tr>"
                    + "<td>" + AppHelper.translate(session, "Remarks") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + AppHelper.escapeHtml(ANotes) + "</td>"
                    + "</tr>"
                    + "</table>"
                    + "</div>"
                    + "<div  style=\"width:45%; margin-left:10%;float:left;\">"
                    + "    \t\n<table class=\"table table-condensed table-striped table-bordered\">"
                    + "<tr>"
                    + "<td>" + AppHelper.translate(session, "Batch/Ref-No") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + AppHelper.escapeHtml(BatchRefNo) + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + AppHelper.translate(session, "Date Purchased") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + WebUtils.formatDatePatternValue(session.timeZoneOffset, session.getDateFormat(), DatePurchased) + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + AppHelper.translate(session, "Date/Time Registered") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + WebUtils.formatDatePatternValue(session.timeZoneOffset, session.getDateFormat(), DateRegistered) + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + AppHelper.translate(session, "Registered By") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + UserID + ":" + session.getUserFirstNameByKey(UserID) + "</td>"
                    + "</tr>"
                    + "</table>"
                    + "</div>"
                    + "</div>");

            // Each price column carries the scriptName + "_prem" class, which the removal link at
            // the bottom uses to strip them.
            WebUtils.appendString(htmlPage, "    <hr class=\"clear\" width=\"100%\" /> "
                    + "   <table  class=\"table table-condensed table-striped\" >   "
                    + "    \t<thead><tr><th class=\"left\" >S/N</th><th>"
                    + AppHelper.translate(session, "Description") + "</th>"
                    + "<th>" + session.getItemNotesLabel() + "</th>"
                    + "<th>" + AppHelper.translate(session, "Stock-ID") + "</th>"
                    + "<th>" + AppHelper.translate(session, "Qty") + "</th>"
                    + "<th class=\"" + scriptName + "_prem\">" + AppHelper.translate(session, "Unit Price") + "</th>"
                    + "<th class=\"" + scriptName + "_prem\">" + AppHelper.translate(session, "Other Cost") + "</th>"
                    + "<th class=\"" + scriptName + "_prem\">" + AppHelper.translate(session, "Amount") + "</th>"
                    + "</tr>"
                    + "       \t</thead>"
                    + "       \t<tbody>");
            // i is the running serial number shown in the first column; it starts at 1 for the
            // first listed row.
            int i = 0;
            int color_index = 0;
            double totalQty = 0;
            double totalOtherCosts = 0;
            double totalAmount = 0;
            // Because of the earlier beforeFirst, this loop starts again at the first row, so the
            // header row is also listed as an item.
            while (resultSet.next()) {

                if (color_index == 1) {
                    color_index = 0;
                } else {
                    color_index = 1;
                }
                i++;

                totalQty += resultSet.getRoundedDouble("Qty");
                // Other cost is a per-unit figure scaled by quantity. For example, OtherCost 2.5
                // at Qty 4 adds 10 to the total.
                totalOtherCosts += (resultSet.getRoundedDouble("OtherCost") * resultSet.getRoundedDouble("Qty"));
                // Total Amount sums only unit price times quantity. Lines of 2 at 10 and 3 at 5
                // give 35, with other costs, tax and payments kept out of it.
                totalAmount += (resultSet.getRoundedDouble("UnitCostPrice") * resultSet.getRoundedDouble("Qty"));
                // A fresh counter starting at 1 is used for each row. It is read after
                // formatQuantityRecorded returns, so the unit price and other cost columns are
                // scaled by whatever value it then holds.
                IntCounter multiplier = new IntCounter(1);
                WebUtils.appendString(htmlPage, "<tr><td class=\"left\">" + i + "</td>"
                        + "<td>" + AppHelper.escapeHtml(resultSet.getString("RawMaterial")) + "</td>"
                        + "<td>" + AppHelper.escapeHtml(resultSet.getString("Notes")) + "</td>"
                        + "<td>" + AppHelper.escapeHtml(resultSet.getString("StockID")) + "</td>"
                        + "<td>" + AppHelper.formatQuantityRecorded(resultSet.getRoundedDouble("Qty"), resultSet.getString("Measure"), resultSet.getString("MeasureC"), multiplier) + "</td>"
                        + "<td class=\"" + scriptName + "_prem\">" + WebUtils.formatNumber(resultSet.getRoundedDouble("UnitCostPrice") * multiplier.getValue(), 2) + "</td>"
                        + "<td class=\"" + scriptName + "_prem\">" + WebUtils.formatNumber(resultSet.getRoundedDouble("OtherCost") * multiplier.getValue(), 2) + "</td>"
                        + "<td class=\"" + scriptName + "_prem\">" + session.getCurrencyHtmlEntityAt(Currency) + WebUtils.formatNumber((resultSet.getRoundedDouble("UnitCostPrice") * resultSet.getRoundedDouble("Qty")), 2) + "</td>"
                        + "</tr>");

            }
            // Total Qty and Total Amount are always shown. The other-costs, withholding-tax and
            // amount-paid lines appear only when their value is above zero, so negative values are
            // hidden too.
            WebUtils.appendString(htmlPage, "</tbody></table>"
                    + "    <div class=\"thankyou_totals right\"  style=\"width:100%; \">   "
                    + "  <label>" + AppHelper.translate(session, "Total Qty:  ") + "<span  class=\"bold bold2\">  " + WebUtils.formatNumber(totalQty, 2) + "</span>"
                    + "            </label>" + (totalOtherCosts > 0 ? "     <br/><label class=\"" + scriptName + "_prem\" >" + AppHelper.translate(session, "Total Other Costs") + ": <span  class=\"bold bold2\">  " + session.getCurrencyHtmlEntityAt(Currency) + WebUtils.formatNumber(totalOtherCosts, 2) + "</span>"
                    + "</label>" : "")
                    + "     <br/><label class=\"" + scriptName + "_prem\">" + AppHelper.translate(session, "Total Amount:  ") + "<span  class=\"bold bold2\">  " + session.getCurrencyHtmlEntityAt(Currency) + WebUtils.formatNumber(totalAmount, 2) + "</span>"
                    + "            </label>" + (WHTax > 0 ? "     <br/><label class=\"" + scriptName + "_prem\" >" + AppHelper.translate(session, "WithHolding-Tax") + ": <span  class=\"bold bold2\">  " + session.getCurrencyHtmlEntityAt(Currency) + WebUtils.formatNumber(WHTax, 2) + "</span>"
                    + "</label>" : "")
                    + (PaidAmount > 0 ? "     <br/><label class=\"" + scriptName + "_prem\" >" + AppHelper.translate(session, "Amount Paid") + ": <span  class=\"bold bold2\">  " + session.getCurrencyHtmlEntityAt(Currency) + WebUtils.formatNumber(PaidAmount, 2) + "</span>"
                    + "</label>" : "")
                    + "     <br/><a class=\"hideonprint noaclickevent " + scriptName + "_prem\" onclick=\"$('." + scriptName + "_prem').remove()\">" + AppHelper.translate(session, "Remove Prices and Amount") + "</a>"
                    + "    </div>"
                    + "    \n");
            resultSet.refreshRows();

            WebUtils.appendString(htmlPage, "    <hr class=\"clear\" width=\"100%\" />");

        } catch (SQLException e) {
            // SQL errors are logged together with the last query the connector ran, and the
            // servlet's info string is used as its name.
            WebUtils.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());
        } catch (Exception e) {
            // Every other exception, including the record-not-found case, only sets the session
            // error message, and rendering goes on.
            session.setErrorMessage(e.getMessage());
        }
        // Output is written on every path, so a failed lookup still returns a page holding
        // whatever HTML was built before the error.
        AppHelper.writeOutput(
                request,
                response,
                db,
                session,
                thePageName + " Printer",
                htmlPage,
                rpMode
        );
    }

    // The returned name is the same one passed to the SQL error logger above.
    @Override
    public String getServletInfo() {
        return "RawM_StockIntakePrinter";
    }

}
