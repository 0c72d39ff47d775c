/*
 * Builds a printable HTML report of raw material usage for one batch after checking the session
 * and module access. Filters come from the request parameters and the session's allowed locations,
 * and are passed to one usage query. The first row supplies the header, and every row then becomes
 * a table line with running quantity and amount totals. The buffer and the rpMode parameter always
 * go to AppHelper.writeOutput, even after an error, so a failed run prints whatever was built up
 * to that point.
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
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

@WebServlet(name = "RawM_StockUsagePrinter", urlPatterns = {"/RawM_StockUsagePrinter", "/RawM_StockUsagePrinter.jsp"})
public class StockUsagePrinterServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess2(request, session, db, "128,129",true);
        
        AppHelper.getScriptName(request);
        String emptyString = "";

        StringBuilder buffer = new StringBuilder();

        // Read as an int here, this flag is used only at the end, where it is passed to
        // writeOutput to choose the output mode.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        String title = "";
        
        try {
            if (false) throw new SQLException();
            
            String ID = AppHelper.getParam(request, "ID");
            String batchId = AppHelper.getParam(request, "BatchID");
            String where = AppHelper.locationFilter(request, session, db);
            // Only non-blank values become filter entries, so a missing ID or BatchID adds no
            // condition for that key. Both keys can be present at once.
            Map<String,String> map = new HashMap<>();
            
            if(AppHelper.isNotBlank(ID)){
                map.put("BatchRefNo", ID);
            }
            if(AppHelper.isNotBlank(batchId)){
                map.put("BatchID", batchId);
            }            
            if(AppHelper.isNotBlank(where)){
                map.put("LocationID", where);
            }
            if(AppHelper.isNotBlank(session.allowedLocations)){
                map.put("LocationIDs", session.allowedLocations);
            }
            
            // The builder's text follows a literal "SELECT ", so it must return the column list
            // and the rest of the statement.
            String sql = "SELECT " + DefaultReport.buildRawMaterialUsedSelectQuery("0", map);

            ResultSetWrapper rs = db.query(sql);
            
            // An empty result throws before any HTML is appended, and title is still empty. The
            // page is then written with the title " Printer" and an empty body.
            if (!rs.next()) {
                throw new ConnectionException("Record  not found ");
            } 
            String dateTime;
            rs.getString("BatchRefNo");
            // The two date columns are joined with one space and then formatted using the
            // session's time zone offset and date format.
            dateTime = rs.getString("DateTime") + " " + rs.getString("DateTime_");
            String empName = rs.getString("UserID");
            String note = rs.getString("ANotes");
            // header values are read from the first row, then the cursor is rewound for the item rows
            rs.beforeFirst();
            
            title =  session.getMaterialLabel()+" Usage";
            
            AppHelper.appendHtml(buffer, ""
                    + "    \n"
                    + "    <div class=\"clear customer_id_info\" style=\"width:100%; \">"
                    + "       <table class=\"table table-condensed table-striped\" >"
                    + "<tr><td>"+AppHelper.translate(session, "Date/Time")+": </td>"
                    + "<td class=\"left3 bold\" >  "
                    + AppHelper.formatDateWithOffset(session.timeZoneOffset, session.getDateFormat(), dateTime)
                    + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>"+AppHelper.translate(session, "Registered By")+": </td>"
                    + "<td class=\"left3 bold\" >  "
                    + escapeHtml(empName)
                    + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>"+AppHelper.translate(session, "Remarks")+": </td>"
                    + "<td class=\"left3 bold\" >  "
                    + escapeHtml(note)
                    + "</td>"
                    + "</tr>"
                    + "</table>"
                    + "</div>"
            );


            // The header cells must stay in the same order as the cells each item row writes in
            // the loop below.
            AppHelper.appendHtml(buffer, ""
                    + "    <hr class=\"clear\" width=\"100%\" />"
                    + "    <table  class=\"table table-condensed table-striped\" >"
                    + "       \t<thead>"
                    + "<tr>"
                    + "<th class=\"left\" >S/N</th>"
                    + "<th>"+AppHelper.translate(session, "Description")+"</th>"
                    + "<th>"+session.getWareHouseLabel()+"</th>"
                    + "<th>"+AppHelper.translate(session, "Stock-ID")+"</th>"
                    + "<th>"+AppHelper.translate(session, "Qty")+"</th>"
                    + "<th>"+AppHelper.translate(session, "Unit Price")+"</th>"
                    + "<th>"+AppHelper.translate(session, "Amount")+"</th>"
                    + "</tr>"
                    + "       \t</thead>"
                    + "       \t<tbody>"
            );

            int trColorIndex = 0;
            int index = 0;
            double TotalQty = 0;
            double TotalAmount = 0;
            while (rs.next()) {
                if (trColorIndex == 1) {
                    trColorIndex = 0;
                } else {
                    trColorIndex = 1;
                }

                index++;
                // Rounded quantities are summed across all rows whatever their Measure, so rows in
                // different units add into one figure.
                TotalQty += rs.getRoundedDouble("Qty");
                // The line amount is UnitCostPrice * Qty * ToGCRate, for example 2.5 * 4 * 1.1 =
                // 11.0. The Amount cell below uses the same expression, so the total is the
                // unrounded sum of the displayed amounts.
                TotalAmount += rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedDouble("Qty") * rs.getRoundedDouble("ToGCRate") ;
                
                // Each row gets a new counter starting at 1, which is passed to
                // formatQuantityRecorded. Its value after that call scales only the Unit Price
                // cell, for example 2.5 * 1.1 * 1 = 2.75, while the Amount cell ignores it.
                IntCounter pricingMultiplier = new IntCounter(1);
                String qtyTxt = AppHelper.formatQuantityRecorded(rs.getRoundedDouble("Qty"), rs.getString("Measure"), rs.getString("MeasureC"), pricingMultiplier );
                
                // Text columns from the database are escaped, but qtyTxt and the formatted numbers
                // are inserted as they are.
                AppHelper.appendHtml(buffer, ""
                        + "<tr>"
                        + "<td class=\"left\">" + index + "</td>"
                        + "<td>" + escapeHtml(rs.getString("Note")) + "</td>"
                        + "<td>" + escapeHtml(rs.getString("WareHouse")) + "</td>"
                        + "<td>" + escapeHtml(rs.getString("StockID")) + "</td>"
                        + "<td>" + qtyTxt + "</td>"
                        + "<td>" + AppHelper.formatNumber(rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedDouble("ToGCRate")*pricingMultiplier.getValue(), 2) + "</td>"
                        + "<td>" + session.getCurrencyHtmlEntity() + AppHelper.formatNumber(rs.getRoundedDouble("UnitCostPrice") * rs.getRoundedDouble("Qty") * rs.getRoundedDouble("ToGCRate"), 2) + "</td>"
                        + "</tr>"
                );
            }

            AppHelper.appendHtml(buffer, ""
                    + "</tbody></table>"
                    + "    <div class=\"thankyou_totals right\"  style=\"width:100%; \">"
                    + "     <label>"+AppHelper.translate(session, "Total Qty:  ")+"<span  class=\"bold bold2\">  " + AppHelper.formatNumber(TotalQty, 2) + "</span>"
                    + "            </label>"
                    + "     <br/><label>"+AppHelper.translate(session, "Total Amount:  ")+"<span  class=\"bold bold2\">  " + session.getCurrencyHtmlEntity()+AppHelper.formatNumber(TotalAmount, 2) + "</span>"
                    + "            </label>"
                    + "    </div>"
                    + "    \n"
            );

            rs.refreshRows();

            AppHelper.appendHtml(buffer, "    <hr class=\"clear\" width=\"100%\" />");
        } catch (SQLException ex) {
            // SQL failures are logged with the last query text and the name from getServletInfo,
            // and the partial buffer is kept.
            AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, session, this.getServletInfo());
        } catch (Exception e) {
            // Any other failure, including the empty-result exception if it is not an
            // SQLException, puts its message in the session footer.
            session.setFooterBuffer(e.getMessage());
        }
        // Runs on every path through the try block, so the page is always written even when
        // rendering stopped partway through.
        AppHelper.writeOutput(request, response, db, session, title +" Printer", buffer,rpMode);

    }

   
    @Override
    public String getServletInfo() {
        // Returns the same name as the servlet annotation, and the SQL error log uses it to
        // identify this page.
        return "RawM_StockUsagePrinter";
    }

    // Replaces the five HTML-special characters with entities one character at a time, so a<b &
    // "c" becomes a&lt;b &amp; &quot;c&quot;. A null value stays null, and string concatenation
    // then prints it as "null" in the page.
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // The initial capacity is the input length, and the builder grows as longer entities are
        // appended.
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

}
