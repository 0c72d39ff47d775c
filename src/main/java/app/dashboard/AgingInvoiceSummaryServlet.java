/*
 * Serves the aging invoice summary as a dashboard panel by running InvoiceAgingSummaryServlet
 * inside this request and relaying the HTML it produces. renderPage checks the session and module
 * 13 access first. It then sets request attributes for the inner servlet and captures that
 * servlet's output through a wrapping response. Finally it writes that output with an HTML content
 * type, plus five-minute caching when settings.cacheDynamic is set.
 */
package app.dashboard;

import app.db.DbConnector;
import java.io.IOException;
import app.session.SessionSettings;
import app.sales.InvoiceAgingSummaryServlet;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_AgingInvoiceSummary", urlPatterns = {"/Dash_AgingInvoiceSummary", "/Dash_AgingInvoiceSummary.jsp"})
public class AgingInvoiceSummaryServlet extends BaseServlet {
 @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector db, SessionSettings settings) throws IOException {
        
        HttpServletRequest request;
        HttpServletResponse response;
        request=req;
        response=resp;
AppHelper.checkSession(request, response, settings,db, 2);
        AppHelper.checkModuleAccess(request, settings, db, "13", false, false);
        StringBuilder sout = new StringBuilder();

 // Both attributes are set before the dispatch so the dispatched servlet sees them on this same
 // request.
 request.setAttribute("rpMode","1");
        request.setAttribute("_noUI", "1");
        // The wrapper holds the inner servlet's output so getContent can read it back and append
        // it into sout, which is then written once with this servlet's headers.
        CapturingResponse cResp = new CapturingResponse(response);
        dispatchToClass(request, cResp, db, settings, "/Sales_InvoiceAgingSummary.jsp", InvoiceAgingSummaryServlet.class);
        AppHelper.appendHtml(sout, cResp.getContent());
        
        AppHelper.setHtmlContentType(response);
        if (settings.cacheDynamic) {
            AppHelper.setCache5Minutes(response);
        }
        AppHelper.writeBuilder(response.getWriter(), sout);
    
    }

  @Override
    public String getServletInfo() {
        return "Dash_AgingInvoiceSummary";
    }
    
}
