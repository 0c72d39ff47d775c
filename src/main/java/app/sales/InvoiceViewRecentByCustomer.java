/*
 * Returns an HTML fragment listing the five most recently written invoices for one customer at the
 * session's location, together with each invoice's item names and notes. The CustomerID parameter
 * is first resolved to an internal id when it is an offline id. Then the invoice query runs, and a
 * further query per invoice collects its items. Exceptions are logged, and the fragment is still
 * written with no-cache headers and the session messages.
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

import java.sql.SQLException;

@WebServlet(name = "Sales_InvoiceViewRecentByCustomer", urlPatterns = {"/Sales_InvoiceViewRecentByCustomer", "/Sales_InvoiceViewRecentByCustomer.jsp"})
public class InvoiceViewRecentByCustomer extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse response, DbConnector db, SessionSettings session) throws java.io.IOException {
        AppHelper.checkSession(req, response, session, db, 5);
        final String modulecode1 = "13";
        AppHelper.checkModuleAccess(req, session, db, modulecode1, false);

        final StringBuilder h = new StringBuilder();
        String customerId = "";
        ResultSetWrapper rs;
        String sqlQry;

        try {
            if (false) throw new SQLException();
            customerId = AppHelper.getParamText(req, "CustomerID");
            // An id longer than three characters that starts with "OF" is looked up in
            // customers.OF_ID. For example, "OF12" is looked up, while "OF1" has length 3 and is
            // used as given.
            if (customerId.length() > 3 && customerId.substring(0, 2).equals("OF")) {
                // Backslashes and single quotes are doubled before the id is placed inside the
                // quoted SQL literal.
                ResultSetWrapper dcust = db.query("select `ID` from `customers` where `OF_ID`='" + customerId.replace("\\", "\\\\").replace("'", "''") + "'");
                // Zero matches and several matches both throw. The exception is logged by a catch
                // below, and no table is written.
                if (dcust.getRowCount() != 1) {
                    throw new app.error.ConnectionException(AppHelper.translate(session, "Could not find") + " " + AppHelper.translate(session, session.getCustomerLabel()) + " " + AppHelper.translate(session, " with specified offline ID:" + customerId));
                } else {
                    dcust.next();
                    customerId = dcust.getString("ID");
                    dcust.refreshRows();
                }
            }
            // Amount is the gross figure Total + Vat + CTax. For example, 100 + 15 + 2 gives 117.
            sqlQry = "select `ID`, `DateTime`, `Currency`,(`Total`+`Vat`+`CTax`) as `Amount`,";
            sqlQry += "`Paid` from `invoice` where `CustomerID`='" + customerId.replace("\\", "\\\\").replace("'", "''") + "'";
            sqlQry += " and `LocationID`=" + session.getLocationId() + " ";
            // Only the five invoices with the latest DateTimeWritten are kept.
            sqlQry += " order by `DateTimeWritten` desc limit 5";
            rs = db.query(sqlQry);
            // With no rows, no table is written at all, only the session messages.
            if (rs.getRowCount() > 0) {
                AppHelper.appendHtml(h, new StringBuilder().append("<div  class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" ><thead><tr><th>").append(session.getInvoiceLabel()).append("-ID</th>").append("<th>").append(AppHelper.translate(session, "Date")).append("</th>").append("<th>").append(session.getInvoiceLabel()).append(" ").append(AppHelper.translate(session, "Amount")).append("</th>").append("<th>").append(AppHelper.translate(session, "Paid Amount")).append("</th>").append("<th>").append(AppHelper.translate(session, "Items")).append("</th>").append("</tr>").append("</thead>").append("<tbody>").toString());
                while (rs.next()) {
                    String iln = "";
                    // This query runs once per listed invoice and joins its servicesitems rows to
                    // services to get item names.
                    ResultSetWrapper drs = db.query("select `services`.`Name`,`Note`,`Qty` from `servicesitems`,`services` where `InvoiceID`=" + rs.getString("ID") + " and `servicesitems`.`ServiceID` = `services`.`ID`");
                    while (drs.next()) {
                        // Each item becomes its escaped name and note, ending in a line break, and
                        // all of them go into one cell.
                        iln += AppHelper.escapeHtml(drs.getString("Name")) + " " + AppHelper.escapeHtml(drs.getString("Note")) + "<br/>";
                    }
                    drs.refreshRows();
                    // Amounts are shown in each invoice's own currency symbol without conversion.
                    AppHelper.appendHtml(h, new StringBuilder().append("<tr><td>").append(rs.getString("ID")).append("</td>").append("<td>").append(rs.getString("DateTime")).append("</td>").append("<td>").append(AppHelper.formatAmount(rs.getAmount("Amount"), session.getCurrencySymbol(rs.getInt("Currency")))).append("</td>").append("<td>").append(AppHelper.formatAmount(rs.getAmount("Paid"), session.getCurrencySymbol(rs.getInt("Currency")))).append("</td>").append("<td>").append(iln).append("</td>").append("</tr>").toString());
                }
                AppHelper.appendHtml(h, "</tbody></table></div>");
            }
        } catch (SQLException e) {
            AppHelper.logSqlErrorNamed(db.getConnection(), e, session, getServletInfo());
        } catch (Exception excp) {
            AppHelper.logExceptionNamed(excp, session, getServletInfo());
        }
        // These lines run after either catch as well, so a failed lookup still returns a response
        // holding the session messages.
        AppHelper.setHtmlContentType(response);
        AppHelper.setNoCacheHeaders(response);
        AppHelper.appendMessages(h,session);
        AppHelper.printBuilder(response.getWriter(), h);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Sales_InvoiceViewRecentByCustomer";
    }

}
