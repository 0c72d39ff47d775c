/*
 * Renders a read-only table describing one `bankacc` row whose ID arrives as a request parameter;
 * only the default rpMode builds it, while modes 1, 2, 4 and 5 leave the body empty. Text columns
 * are HTML-escaped, and status shows as Enabled or Disabled. Currency goes through the session's
 * currency entity lookup, and a location row is added only for multi-office setups before
 * writeOutput renders the page.
 */
package app.finance;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 *
 * BankAccDetails
 */
@WebServlet(name = "Fin_BankAccDetails", urlPatterns = {"/Fin_BankAccDetails", "/Fin_BankAccDetails.jsp"})
public class BankAccountDetailsServlet extends BaseServlet {

    /**
     * Shows the details of a bank account.
     *
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

        AppHelper.checkSession(request, response, settings, db);
        AppHelper.getScriptName(request);
        StringBuilder rpHtmlBody = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {

            case 1:
            case 2:
            case 4:
            case 5: {

                break;
            }

            default: {

                // Parsing the ID as a long and turning it back into a string keeps only a plain
                // number in the query, e.g. "042" becomes "42"; a non-numeric or missing ID throws
                // NumberFormatException, which this method does not catch.
                String ID = String.valueOf(Long.parseLong(AppHelper.getStringParam(request, "ID")));
                ResultSetWrapper RSBankAcc = db.query("SELECT * FROM `bankacc` where `ID`=" + ID);
                RSBankAcc.next();

                AppHelper.appendHtml(rpHtmlBody, "<table class=\"table table-condensed table-striped\">"
                        + "<tr>"
                        + "<td>ID:</td>"
                        + "<td>" + RSBankAcc.getString("ID") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(settings, "Status") + ": </td>"
                        + "<td>");

                // Only a Status for which parseIntOrZero returns exactly 1 shows Enabled; 0 or any
                // other result shows Disabled.
                if (AppHelper.parseIntOrZero(RSBankAcc.getString("Status")) == 1) {
                    AppHelper.appendHtml(rpHtmlBody, AppHelper.translate(settings, "Enabled"));
                } else {
                    AppHelper.appendHtml(rpHtmlBody, AppHelper.translate(settings, "Disabled"));
                }

                // The free-text columns pass through escapeHtml before going into the table, while
                // ID and LocationID are written as they come from the row.
                AppHelper.appendHtml(rpHtmlBody, "       </td></tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(settings, "Account Number") + ":</td>"
                        + "<td>" + AppHelper.escapeHtml(RSBankAcc.getString("AccNumber")) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(settings, "Bank Name") + ":</td>"
                        + "<td>" + AppHelper.escapeHtml(RSBankAcc.getString("BankName")) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(settings, "Account Type") + ":</td>"
                        + "<td>" + AppHelper.escapeHtml(RSBankAcc.getString("AccType")) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(settings, "Account Name") + ":</td>"
                        + "<td>" + AppHelper.escapeHtml(RSBankAcc.getString("AccName")) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + AppHelper.translate(settings, "Currency") + ":</td>"
                        + "<td>" + settings.getCurrencyHtmlEntityAt(RSBankAcc.getInt("Currency")) + "</td>"
                        + "</tr>");

                // The location row's caption uses the configured office-location label, so it
                // follows the site's own naming.
                if (settings.isMultiOfficeLocation()) {

                    AppHelper.appendHtml(rpHtmlBody, "<tr><td>" + settings.getOfficeLocationLabel() + " ID:</td>"
                            + "<td>" + RSBankAcc.getString("LocationID") + "</td></tr>");

                }

                AppHelper.appendHtml(rpHtmlBody, "</table>  \n");

                // refreshRows is called once all of the row's values have been read into the HTML.
                RSBankAcc.refreshRows();

                break;
            }//ends case 
        }//ends switch

        // Every mode, including those that produced nothing, ends in writeOutput with the
        // translated "Bank Account Details" title.
        AppHelper.writeOutput(request, response, db, settings,
                AppHelper.translate(settings, "Bank Account") + " " + AppHelper.translate(settings, "Details"), rpHtmlBody, rpMode);

    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Fin_BankAccDetails";
    }

}
