/*
 * Shows the signed-in user's petty cash status: the last transaction date and current balance,
 * taken from the first row of DefaultReport.buildPettyCashQuery. Below that, a ledger is loaded by
 * script into a prefixed div. The ledger range is today alone or, when the wk parameter is set,
 * this week's Monday through today. The This Week and Today links reload the widget in either
 * mode.
 */
package app.dashboard;

import app.db.DbConnector;
import java.io.IOException;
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

@WebServlet(name = "Dash_PettyCash", urlPatterns = {"/Dash_PettyCash", "/Dash_PettyCash.jsp"})
public class DashPettyCashServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) throws IOException {

        AppHelper.checkSession(request, response, settings, db, 2);
        AppHelper.checkModuleAccess(request, settings, db, "502", false, false);
        StringBuilder filtercontents = new StringBuilder();
        Map<String, String> criteria = new HashMap<String, String>();
        String querystring = "";

        String _baseUrl = AppHelper.getScriptName(request);
        // Both ends of the range start at AppHelper.currentDate(). Only _startDate moves back, and
        // only when wk is set.
        String startDate = AppHelper.currentDate();
        ResultSetWrapper rst;
        String _endDate = startDate;
        String _startDate = _endDate;

        if (AppHelper.isSet(AppHelper.getParam(request, "wk"))) {
            // number of days since Monday
            querystring = "SELECT DAYOFWEEK('" + _endDate + "') as `data`";
            rst = db.query(querystring);
            rst.next();
            int intDay = rst.getInt("data");
            // DAYOFWEEK returns 1 for Sunday through 7 for Saturday. The switch remaps this so
            // Monday, value 2, becomes 0 and Sunday, value 1, becomes 6. Wednesday, 4, becomes 2,
            // and DATE_SUB then steps back two days.
            switch (intDay) {
                case 1:
                    intDay = 6;
                    break;
                case 2:
                    intDay = 0;
                    break;
                case 3:
                    intDay = 1;
                    break;
                case 4:
                    intDay = 2;
                    break;
                case 5:
                    intDay = 3;
                    break;
                case 6:
                    intDay = 4;
                    break;
                case 7:
                    intDay = 5;
                    break;
            }
            querystring = "SELECT DATE_SUB('" + _endDate + "', INTERVAL " + intDay + " DAY) as `data`";
            rst = db.query(querystring);
            rst.next();
            _startDate = rst.getString("data");
        }

        AppHelper.appendHtml(filtercontents, "<p ><a   onclick=\"pU.getData(this,'Dash_PettyCash.jsp?wk=1');return false;\" class=\"noaclickevent\" >" + AppHelper.translate(settings, "This Week") + "</a>"
                        + "<a   onclick=\"pU.getData(this,'Dash_PettyCash.jsp');return false;\" class=\"noaclickevent\" style=\"margin-left:20px; margin-right:10px;\">" + AppHelper.translate(settings, "Today") + "</a>"
                        + "</p>");

        // The summary is filtered only by the session user id. If the query returns no row, the
        // balance table is left out entirely.
        criteria.put("UID", settings.getUserId() + "");
        querystring = "SELECT " + DefaultReport.buildPettyCashQuery(criteria);
        rst = db.query(querystring);
        if (rst.next()) {
            AppHelper.appendHtml(filtercontents, "<table class=\"table table-condensed table-striped\">"
                    + "<tbody>"
                    + "<tr><td>" + AppHelper.translate(settings, "Last Transaction Date") + ": </td> <td><span >   " + AppHelper.formatDate(settings.timeZoneOffset,settings.getDateFormat(), rst.getString("LastTransDate")) + "</span> </td> </tr>     \n"
                    + "<tr><td>" + AppHelper.translate(settings, "Current Balance") + ": </td> <td><span >  " + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatAmount(rst.getRoundedDouble("CurrentBal"), 2) + "</span> </td> </tr>     \n"
                    + "</tbody>"
                    + "</table>");
        }

        // The ledger is not built here. The script calls pU.geturl to load Fin_PettyCashLedger.jsp
        // with the user id and the computed stop and start dates into the ledgercontents div,
        // whose id carries the _baseUrl prefix.
        AppHelper.appendHtml(filtercontents, "<div id=\"" + _baseUrl + "ledgercontents\" class=\"datatarget\" ></div>"
                        + "<script> pU.geturl('Fin_PettyCashLedger.jsp?rpMode=1&getdata=1&ID=" + settings.getUserId() + "&stopDate=" + _endDate + "&startDate=" + _startDate + "','" + _baseUrl + "ledgercontents')</script>");

        AppHelper.setHtmlContentType(response);
        if (settings.cacheDynamic) {
            AppHelper.setCache5Minutes(response);
        }
        AppHelper.writeBuilder(response.getWriter(), filtercontents);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Dash_PettyCash";
    }
}
