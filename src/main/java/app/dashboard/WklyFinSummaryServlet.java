/*
 * Computes the current week, from Monday to today's UTC date, and forwards to the periodic
 * financial summary with those bounds. Three queries run in order: one gets today's UTC date, one
 * gets its weekday, and one gets that week's Monday. Both dates are converted with the session
 * time-zone offset and set as the startDate and stopDate request attributes. dispatchQuietly then
 * hands the request to FinSummaryServlet.
 */
package app.dashboard;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_WklyFinSummary", urlPatterns = {"/Dash_WklyFinSummary", "/Dash_WklyFinSummary.jsp"})
public class WklyFinSummaryServlet extends BaseServlet {
  @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector db, SessionSettings settings) {
        

        HttpServletRequest request;
        HttpServletResponse response;
        request=req;
        response=resp;

        AppHelper.checkSession(request, response, settings,db);
        String qry = "";
        String stopDate, startDate;
        int dayoweek=0;

 ResultSetWrapper rs  ;
       rs = db.query("SELECT UTC_DATE() as `data`");
       rs.next();
       stopDate= rs.getString("data");
       // MySQL DAYOFWEEK returns 1 for Sunday through 7 for Saturday, which the switch below
       // remaps.
       rs= db.query("SELECT DAYOFWEEK('"+stopDate+"') as `data`") ;
       rs.next();
       dayoweek=rs.getInt("data");
       // Days elapsed since Monday, the first day of the week
       switch(dayoweek){
           case 1: dayoweek=6; break;
           case 2: dayoweek=0; break;
           case 3: dayoweek=1; break;
           case 4: dayoweek=2; break;
           case 5: dayoweek=3; break;
           case 6: dayoweek=4; break;
           case 7: dayoweek=5; break;
       }
       // For example, a Thursday has DAYOFWEEK 5, which maps to 3, so the query steps back three
       // days to Monday. A Sunday maps to 6 and reaches the Monday six days earlier.
       rs= db.query("SELECT DATE_SUB('"+stopDate+"', INTERVAL "+dayoweek+" DAY) as `data`");
       rs.next();
       
       startDate= rs.getString("data");


               // Both dates are set before the dispatch so FinSummaryServlet can read them as
               // request attributes.
               request.setAttribute("startDate",AppHelper.convertDateZoneUtc(settings.timeZoneOffset,startDate,""));
        request.setAttribute("stopDate",AppHelper.convertDateZoneUtc(settings.timeZoneOffset,stopDate,""));

        dispatchQuietly(request, response, db, settings, "/Dash_PFinSummary.jsp", FinSummaryServlet.class);

         }

        
       
    @Override
    public String getServletInfo() {
        return "Reports_PeriodicFsummaryDetails";
    }
}
