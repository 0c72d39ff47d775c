/*
 * Wraps one of three financial summary pages in a two-tab view, a chart tab and a data tab, and
 * draws a chart from the table that page produces. renderPage picks the inner page from the "a"
 * parameter and runs it through dispatchToClass into a CapturingResponse, with the "_noUI" request
 * attribute set. The captured HTML is pasted into the data tab. A script added after the tabs
 * waits 500 ms and then calls drawTFSChart on the first table in the data tab, so the chart
 * depends on that captured table existing.
 */
package app.dashboard;

import app.session.SessionSettings;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.db.DbConnector;

import app.web2.AppHelper;

import app.web2.BaseServlet;

import app.web2.CapturingResponse;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_TFSChart", urlPatterns = {"/Dash_TFSChart", "/Dash_TFSChart.jsp"})
public class TfsChartDashboard extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, final DbConnector db, final SessionSettings session) throws IOException {

        AppHelper.checkSession(request, response, session, db, 2);
        StringBuilder out = new StringBuilder();
        String str = "";

        // The script name prefixes every element id below (the tabs, the chart target and the data
        // pane). This keeps the ids distinct per page, and the closing script finds its elements
        // through the same prefix.
        String script = AppHelper.getScriptName(request);
        String action = AppHelper.getRequestValue(request, ("a"));

        // The action is URL-encoded into the reload URL, so changing the location keeps the same
        // inner summary page.
        AppHelper.addLocationSelectFull(out, session, AppHelper.locationFilter(request, session, db), null, "pU.getData(this,'Dash_TFSChart.jsp?a=" + (URLEncoder.encode(action, StandardCharsets.UTF_8)) + ("&LocationID='+this.value); "));
        AppHelper.appendString(out, "<div class='clear mb10'></div>");
        AppHelper.appendString(out, "<div class=\"nav-tabs-custom\" style=\"margin-bottom: 0px;\">"
                + "<ul class=\"nav nav-tabs pull-right \">"
                + "<li class=\"active\"><a class=\"noaclickevent\" href=\"#" + (script) + ("tfs-chart\"  data-toggle=\"tab\">") + (AppHelper.translate(session, "Chart")) + ("</a></li>") + ("<li><a class=\"noaclickevent\" href=\"#") + (script) + ("tfs-data\" data-toggle=\"tab\">") + (AppHelper.translate(session, "Data")) + ("</a></li>") + "    </ul>" + "<div class=\"tab-content no-padding\" >" + ("<div id=\"") + (script) + ("tfs-chart\" class=\"tab-pane active\" >" + "<div  class=\"scrolldiv table-responsive\">" + ("<div id=\"") + (script)) + ("charttarget\" class=\"datatarget\"></div>" + "</div>" + "</div>" + ("<div id=\"") + (script)) + ("tfs-data\" class=\"tab-pane\" >"));

        // The attribute is set on the shared request before dispatch, so the inner page sees it.
        request.setAttribute(("_noUI"), "1");
        // The inner page writes into this capturing wrapper instead of the real response, so its
        // HTML can be placed inside the data tab.
        CapturingResponse capture = new CapturingResponse(response);

        // Only these three action values dispatch. Any other value leaves the capture empty, so
        // the data tab has no table for the chart script to read.
        switch (action) {
            case "Dash_DFinSummary.jsp":

                dispatchToClass(request, capture, db, session, "/Dash_DFinSummary.jsp", app.dashboard.FinancialSummaryServlet.class);
                break;
            case "Dash_WklyFinSummary.jsp":

                dispatchToClass(request, capture, db, session, "/Dash_WklyFinSummary.jsp", app.dashboard.WklyFinSummaryServlet.class);
                break;
            case "Dash_MnthlyFinSummary.jsp":

                dispatchToClass(request, capture, db, session, "/Dash_MnthlyFinSummary.jsp", app.dashboard.DashMonthlyFinSummaryServlet.class);
                break;
            default:
                break;
        }

        str = capture.getContent();

        AppHelper.appendString(out, str);

        // The closing divs end the data pane, the tab content and the tab container opened above.
        // The chart width is 96% of the enclosing .uiblockcell-body width with a 700 px floor, and
        // the height is fixed at 400. For example, a 900 px cell gives 864, and a 600 px cell
        // gives 576, which is raised to 700.
        AppHelper.appendString(out, "</div></div></div>"
                + "<script> setTimeout( function () {  \n var w=filter($('#" + (script) + ("charttarget').parents('.uiblockcell-body').eq(0).css('width'))*0.96;") + (" if(w<700) w=700;") + ("var h=400;") + (" var t=$('table',$('#") + (script) + ("tfs-data')).eq(0);") + " drawTFSChart(\n" + "            t\n" + "            ,'" + (script) + ("charttarget'\n") + "            ,w\n" + "            ,h\n" + "            ,''\n" + "            );  " + "}, 500 );\n" + "</script>");
        AppHelper.setHtmlContentType(response);

        if (session.cacheDynamic) {
            AppHelper.setCache5Minutes(response);

        }
        AppHelper.writeBuilder(response.getWriter(), out);
    }

    @Override
    public String getServletInfo() {
        return (("Dash_TFSChart"));

    }
}
