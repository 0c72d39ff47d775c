/*
 * Shows the current month's sales target view for the signed-in user as a dashboard widget. It
 * fills Year, a two-digit Month, the session UserID and the rpMode and _noUI flags into request
 * attributes and dispatches to TargetUserViewServlet through a capturing response. The captured
 * HTML becomes this page's whole body.
 */
package app.dashboard;

import app.db.DbConnector;
import java.io.IOException;
import app.session.SessionSettings;
import app.sales.target.TargetUserViewServlet;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Calendar;

@WebServlet(name = "Dash_MySalesTarget", urlPatterns = {"/Dash_MySalesTarget", "/Dash_MySalesTarget.jsp"})
public class DashMySalesTargetServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) throws IOException {

        AppHelper.checkSession(request, response, settings, db, 2);
        AppHelper.checkModuleAccess(request, settings, db, "79", false, false);

        StringBuilder filtercontents = new StringBuilder();
        // Calendar months run from 0 to 11, so one is added before padding. December, for example,
        // gives 11, then 12, with no leading zero. Both values use the server's default time zone
        // and locale.
        int month = Calendar.getInstance().get(Calendar.MONTH);
        month = month + 1;
        int year = Calendar.getInstance().get(Calendar.YEAR);

        request.setAttribute("Year", year + "");
        request.setAttribute("Month", (month < 10 ? "0" : "") + month + "");
        request.setAttribute("UserID", settings.getUserId() + "");
        request.setAttribute("rpMode", "1");
        request.setAttribute("_noUI", "1");

        CapturingResponse capturingResponse = new CapturingResponse(response);
        dispatchToClass(request, capturingResponse, db, settings, "/Target_User_View.jsp", TargetUserViewServlet.class);
        AppHelper.appendHtml(filtercontents, capturingResponse.getContent());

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
        return "Dash_MySalesTarget";
    }
}
