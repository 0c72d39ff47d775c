/*
 * Shows the edit history of one invoice. It reads the invoice_e rows for the requested ID, limited
 * to the current user when permission 244 is missing and to the filtered locations. The first row
 * fills a summary table, then the cursor is rewound and every row is listed as an edit with a
 * print link. When the first row has no ID, a message says the invoice has no saved history.
 */
package app.sales;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceViewHistory", urlPatterns = {
        "/Sales_InvoiceViewHistory", "/Sales_InvoiceViewHistory.jsp"
})
public class SalesInvoiceViewHistoryServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        // Module 220 must be accessible before the ID is read or queried.
        AppHelper.checkModuleAccess(request, session, db, "220", true);
        AppHelper.getScriptName(request);

        StringBuilder sb = new StringBuilder();

        int reportMode = AppHelper.getIntParam(request, "rpMode");

        String ID = AppHelper.getParamValue(request, "ID");

        String where = AppHelper.locationFilter(request, session, db);

        // The ID sits inside quotes, so it passes through escapeSqlValue before being spliced in.
        String $sql = " select * from `invoice_e` where `ID`='" + escapeSqlValue(ID) + "'";

        if (!session.isAccessAllowed(244)) {
            $sql = $sql + " and `UserID`=" + session.getUserId();
        }

        // The location filter is used as an IN list, so only edits at those locations are
        // returned.
        if (AppHelper.isNotBlank(where)) {
            $sql = $sql + " and `LocationID` in (" + where + ")";
        }

        ResultSetWrapper rows = db.query($sql);
        // Only the first row is read here. The blank check on its ID chooses between the history
        // table and the not-found message.
        rows.next();

        if (AppHelper.isNotBlank(rows.getString("ID"))) {

            AppHelper.appendHtml(sb, "<table class=\"table table-condensed table-striped\" ><tr><td>"
                    + session.getInvoiceLabel() + "-ID: </td><td>"
                    + AppHelper.escapeHtml(ID) + "</td></tr>"
                    + "<tr><td>" + session.getCustomerLabel() + "-ID: </td><td>" + rows.getString("CustomerID") + "</td></tr>"
                    + "<tr><td>Written by " + session.getUserLabel() + ": </td><td>" + rows.getString("UserID") + "</td></tr>"
                    + "</table> \n"
            );

            // Rewinds the cursor so the loop below lists the first row too, instead of starting at
            // the second.
            rows.beforeFirst();

            AppHelper.appendHtml(sb, "<h3 class=\"underline\">" + AppHelper.translate(session, "History of edits") + "</h3>"
                    + "     <div class=\"scrolldiv table-responsive\">"
                    + "     \n"
                    + "       <table class=\"table table-condensed table-striped table-hover\" >"
                    + "<thead>"
                    + "       <tr>"
                    + "<th>SN</th>"
                    + "<th>" + AppHelper.translate(session, "Reason") + "</th>"
                    + "<th st=\"2\">" + AppHelper.translate(session, "Total") + "</th>"
                    + "<th  st=\"2\">" + AppHelper.translate(session, "Paid") + "</th>"
                    + "       </tr>"
                    + "</thead>"
                    + "       <tbody>");

            int c = 0;
            int stripe = 0;

            while (rows.next()) {
                if (stripe == 1) {
                    stripe = 0;
                } else {
                    stripe = 1;
                }
                c++;
                // The printed total is Total plus Vat, each rounded. Both amounts use the currency
                // symbol for that row's own Currency value, so a row's figures always appear in
                // its own currency.
                AppHelper.appendHtml(sb, "<tr><td>" + rows.getString("EditSN")
                        + "<a onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + rows.getString("EditSN") + "&rto=1&edited=1','Print " + AppHelper.translate(session, session.getInvoiceLabel()) + " Edit History :" + rows.getString("EditSN") + "') \" title=\"" + AppHelper.translate(session, "Details/Print  ") + " " + AppHelper.translate(session, session.getInvoiceLabel()) + " Edit History SN:" + rows.getString("EditSN") + "\"><i class=\"taskicon fa fa-print\"/></a>"
                        + "</td><td>" + rows.getString("Reason")
                        + "</td><td>" + AppHelper.formatAmount(((rows.getRoundedDouble("Total") + rows.getRoundedDouble("Vat"))), session.getCurrencyHtmlEntityAt(rows.getInt("Currency")))
                        + "</td><td>" + AppHelper.formatAmount(rows.getRoundedDouble("Paid"), session.getCurrencyHtmlEntityAt(rows.getInt("Currency")))
                        + "</td></tr>");
            }

            AppHelper.appendHtml(sb, "</tbody>       </table>     \n     </div>");
        } else {
            AppHelper.appendHtml(sb, "<h3>Specified " + session.getInvoiceLabel() + ": " + AppHelper.escapeHtml(ID) + " has no saved history of edits</h3>");
        }

        rows.refreshRows();

        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View " + session.getInvoiceLabel() + " Edit History"), sb, reportMode);
    }

    // Escapes a value placed inside a single-quoted SQL string literal.
    private static String escapeSqlValue(String value) {
        // A null value stays null. Otherwise backslashes are doubled and quotes doubled, so O'Neil
        // becomes O''Neil and a\b becomes a\\b.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Sales_InvoiceViewHistory";
    }
}
