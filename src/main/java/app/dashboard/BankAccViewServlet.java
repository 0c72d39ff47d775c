/*
 * Renders an HTML table of bank accounts whose Status is 1, highest ID first, showing each balance
 * with its currency symbol, the account number and the bank name. renderPage checks session and
 * module 7 access and writes the translated header row. It then appends one row per result, closes
 * the table and writes the whole buffered markup in one call, with five-minute caching when
 * settings.cacheDynamic is set.
 */
package app.dashboard;

import app.db.DbConnector;
import java.io.IOException;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_BankAccView", urlPatterns = {"/Dash_BankAccView", "/Dash_BankAccView.jsp"})
public class BankAccViewServlet extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector db, SessionSettings settings) throws IOException {
        

        HttpServletRequest request;
        HttpServletResponse response;
        request=req;
        response=resp;

         AppHelper.checkSession(request, response, settings,db, 2);
        AppHelper.checkModuleAccess(request, settings, db, "7", false, false);
        StringBuilder sout = new StringBuilder();

        String qry = "";
        String SN = AppHelper.getScriptName(request);
        
        
  AppHelper.appendHtml(sout, ""
                + "<table class=\" table table-condensed table-striped table-hover\" >"
                + "  \t<thead><tr><th>" +  AppHelper.translate(settings, "Balance") + "</th>"
                + "<th>" +  AppHelper.translate(settings, "Acc Number") + "</th>"
                + "<th>" +  AppHelper.translate(settings, "Bank Name") + "</th>"
                 + "</tr>"
                + "</thead>"
                + "<tbody>");
        String sql = "SELECT * FROM `bankacc` where `Status`=1  order by `ID` DESC";
        ResultSetWrapper rs = db.query(sql);
        int i = 0;
        int toggle = 0;

        // The row class comes from this array by the toggle index below.
        String[] rowclass = {"odd", "even"};
        while (rs.next()) {

            // toggle flips before each row is written, so the first row gets rowclass[1] ("even"),
            // the second "odd", and so on alternately.
            if (toggle == 1) {
                toggle = 0;
            } else {
                toggle = 1;
            }
            i++;
            // The Currency column holds an index that settings resolves to an HTML entity.
            // CurrentBal is rounded by getRoundedDouble and then passed through toSafeString
            // before display.
            AppHelper.appendHtml(sout, ""
                    + "<tr class=\"" + rowclass[toggle] + "\">"
                    + "<td>" + settings.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + " " + AppHelper.toSafeString(rs.getRoundedDouble("CurrentBal")) + "</td>"
                    + "<td>" + rs.getString("AccNumber") + "</td>"
                    + "<td>" + rs.getString("BankName") + "</td>\t\t \n"
                    + "\t\t   </tr>");
        }
        rs.refreshRows();
        AppHelper.appendHtml(sout, ""
                + "</tbody>    </table>");

        // Headers are set only after every row is in the builder, just before the single write.
        AppHelper.setHtmlContentType(response);
        if (settings.cacheDynamic) {
            AppHelper.setCache5Minutes(response);
        }
        AppHelper.writeBuilder(response.getWriter(), sout);
    }


    @Override
    public String getServletInfo() {
        return "Dash_BankAccView";
    }
}
