/*
 * Computes a month-to-date range, from the first day of the current UTC month to today's UTC date,
 * from database queries. Both dates are converted with the session time-zone offset and set as
 * startDate and stopDate attributes. The request is then forwarded quietly to FinSummaryServlet,
 * which renders the summary for that range.
 */
package app.dashboard;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.db.ResultSetWrapper;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_MnthlyFinSummary", urlPatterns = {"/Dash_MnthlyFinSummary", "/Dash_MnthlyFinSummary.jsp"})
public class DashMonthlyFinSummaryServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {

        AppHelper.checkSession(request, response, settings, db);
        String querystring = "";
        ResultSetWrapper rst;

        // A single query returns today's UTC date and its day of month, so the two values come
        // from the same moment.
        querystring = "SELECT DAYOFMONTH(UTC_DATE()) as `data2`, UTC_DATE() as `data`";
        rst = db.query(querystring);
        rst.next();

        String endDate = rst.getString("data");
        String startDate = endDate;
        int daysOfMonth = rst.getInt("data2");
        // Subtracting the day of month minus one lands on the 1st: on the 17th it subtracts 16. On
        // the 1st no query runs and startDate stays equal to endDate.
        if (daysOfMonth != 1) {
            daysOfMonth--;
            querystring = "SELECT DATE_SUB('" + endDate + "', INTERVAL " + daysOfMonth + " DAY) as `Data`";
            rst = db.query(querystring);
            rst.next();
            startDate = rst.getString("Data");
        }

        request.setAttribute("startDate", AppHelper.convertDateZoneUtc(settings.timeZoneOffset, startDate, ""));
        request.setAttribute("stopDate", AppHelper.convertDateZoneUtc(settings.timeZoneOffset, endDate, ""));
        dispatchQuietly(request, response, db, settings, "/Dash_PFinSummary.jsp", FinSummaryServlet.class);

    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Dash_MnthlyFinSummary";
    }
}
