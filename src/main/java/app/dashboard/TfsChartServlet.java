/*
 * Builds a dashboard panel with location and duration pickers and two tabs, a chart and its data.
 * The data tab is filled by dispatching to a report servlet chosen by the a parameter. Each picker
 * reloads the panel through pU.getData, passing a plus the other picker's current value, so
 * changing one keeps the rest. After the captured report HTML, an inline script waits 500 ms,
 * reads the first table in the data tab and calls drawTFSChart to draw it into the chart target.
 */
package app.dashboard;

import app.db.DbConnector;
import java.io.IOException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

@WebServlet(name = "Dash_TFSChart2", urlPatterns = {"/Dash_TFSChart2", "/Dash_TFSChart2.jsp"})
public class TfsChartServlet extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) throws IOException {
        AppHelper.checkSession(request, response, settings, db, 2);
        StringBuilder sout = new StringBuilder();

        String tfsstr = "";

        // SN is prefixed to every element id written here. The pickers and the script find each
        // other's elements (SN + "duration", SN + "LocationID", SN + "charttarget", SN +
        // "tfs-data") by these prefixed ids.
        String SN = AppHelper.getScriptName(request);
        String a = AppHelper.getParamValue(request, "a");
        // a is URL-encoded as UTF-8 before it goes into the reload URLs, so characters such as &
        // or spaces in it stay inside the a value of the query string.
        String aParam = URLEncoder.encode(a, StandardCharsets.UTF_8);
        String LocationID = AppHelper.locationFilter(request, settings, db);
        AppHelper.writeLocationPicker(sout, settings, LocationID, null,
                  "pU.getData(this,'Dash_TFSChart2.jsp?a="+aParam+"&LocationID='+this.value+'&Duration='+$$$('" + SN + "duration')); "
                , "" + SN + "LocationID");
        // The requested Duration marks the matching option as selected; 0 to 4 map to Today
        // through This Year. Any other value selects none, so the browser shows the first option,
        // Today.
        int Duration = AppHelper.getIntParam(request, "Duration");
        AppHelper.writeSelectField(sout, settings, AppHelper.translate(settings, "Duration"),
                "<select  class=\"form-control\" id=\"" + SN + "duration\"" +
                        " onchange=\"pU.getData(this,'Dash_TFSChart2.jsp?a=" + aParam + "&LocationID='+$$$('" + SN + "LocationID')+'&Duration='+this.value); \">\n"
                        + "<option value=\"0\" "+(Duration==0? "selected" : "") +">Today</option>\n"
                        + "<option value=\"1\" "+(Duration==1? "selected" : "") +">This Week</option>\n"
                        + "<option value=\"2\" "+(Duration==2? "selected" : "") +" >This Month</option>\n"
                        + "<option value=\"3\" "+(Duration==3? "selected" : "") +">This Quarter</option>\n"
                        + "<option value=\"4\" "+(Duration==4? "selected" : "") +">This Year</option>\n"
                        + "</select>\n");
        AppHelper.appendHtml(sout, "<div class='clear mb10'></div>");
        AppHelper.appendHtml(sout, ""
                + "<div class=\"nav-tabs-custom\" style=\"margin-bottom: 0px;\">"
                + "<ul class=\"nav nav-tabs pull-right \">"
                + "<li class=\"active\"><a class=\"noaclickevent\" href=\"#" + SN + "tfs-chart\"  data-toggle=\"tab\">" + AppHelper.translate(settings, "Chart") + "</a></li>"
                + "<li><a class=\"noaclickevent\" href=\"#" + SN + "tfs-data\" data-toggle=\"tab\">" + AppHelper.translate(settings, "Data") + "</a></li>"
                +  "    </ul>"
                + "<div class=\"tab-content no-padding\" >"
                + "<div id=\"" + SN + "tfs-chart\" class=\"tab-pane active\" >"
                +  "<div  class=\"scrolldiv table-responsive\">"
                + "<div id=\"" + SN + "charttarget\" class=\"datatarget\"></div>"
                + "</div>"
                + "</div>"
                + "<div id=\"" + SN + "tfs-data\" class=\"tab-pane\" >"
        );

        //Sales Revenue
        request.setAttribute("_noUI", "1");
        // The wrapper captures the dispatched report's output so it can be placed inside the data
        // tab pane opened above.
        CapturingResponse cResp = new CapturingResponse(response);
        // Only the value Dash_SalesRevenueProfit.jsp dispatches anything. For any other a, nothing
        // is dispatched, so the data tab holds no report table for the chart script to read.
        switch (a) {
            case "Dash_SalesRevenueProfit.jsp":
                dispatchToClass(request, cResp, db, settings, "/Dash_SalesRevenueProfit.jsp", SalesRevenueProfitDashboard.class);
                break;
        }
        AppHelper.appendHtml(sout, cResp.getContent());




        // The three closing divs end the data pane, the tab content and the nav-tabs container. In
        // the script, width is 96% of the enclosing uiblockcell-body width but never below 700,
        // and height is fixed at 400. For example, a 600px cell gives 576, which is raised to 700.
        AppHelper.appendHtml(sout, "</div></div>"
                + "</div>"
                + "<script> setTimeout( function () {  \n"
                + " var w=filter($('#" + SN + "charttarget').parents('.uiblockcell-body').eq(0).css('width'))*0.96;"
                + " if(w<700) w=700;"
                + "var h=400;"
                + " var t=$('table',$('#" + SN + "tfs-data')).eq(0);"
                + " drawTFSChart(\n"
                + "            t\n"
                + "            ,'" + SN + "charttarget'\n"
                + "            ,w\n"
                + "            ,h\n"
                + "            ,''\n"
                + "            );  "
                + "}, 500 );\n"
                + "</script>");


        AppHelper.setHtmlContentType(response);
        if (settings.cacheDynamic) {
            AppHelper.setCache5Minutes(response);
        }
        AppHelper.writeBuilder(response.getWriter(), sout);
    }
    @Override    public String getServletInfo() {
        return "Dash_TFSChart2";
    }
}
