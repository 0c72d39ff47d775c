/*
 * Renders a dashboard widget with a location picker and a Today, Week to date or Month to date
 * select above a line chart of invoice data. The Duration parameter selects a start and stop date
 * from the loaded date ranges. These dates and several mode flags go into request attributes
 * before the page dispatches to InvoiceAnalyzerServlet through a capturing response. The
 * analyzer's output is embedded in a hidden data div, and a delayed script draws the chart from
 * the first table in that div.
 */
package app.dashboard;

import app.db.DbConnector;
import java.io.IOException;
import app.reports.InvoiceAnalyzerServlet;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DateRange;
import app.web2.DatePeriodList;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_InvoiceAnalyzer", urlPatterns = {"/Dash_InvoiceAnalyzer", "/Dash_InvoiceAnalyzer.jsp"})
public class DashInvoiceAnalyzerServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) throws IOException {

        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "146", false, false);
        StringBuilder filtercontents = new StringBuilder();
        String querystring = "";

        // Every element id in this widget starts with _baseUrl, so the scripts that read one
        // control from another's handler, or find the chart target and data div, must use the same
        // prefix.
        String _baseUrl = AppHelper.getScriptName(request);

        String LocationID = AppHelper.locationFilter(request, settings, db);
        int Duration = AppHelper.getAbsIntParam(request, "Duration");

        String startDate = "";
        String endDate = "";
        String rangeLbl = "";

        DateRange range = DatePeriodList.loadDateRanges(db);

        // 0, 1 and 2 choose today, the current week or the current month from the loaded ranges.
        // Any other value leaves startDate, endDate and rangeLbl as empty strings, and no option
        // is marked selected.
        switch (Duration) {
            case 0:
                startDate = range.today;
                endDate = range.today;
                rangeLbl = "Today";
                break;
            case 1:
                startDate = range.thisWeekStart;
                endDate = range.thisWeekEnd;
                rangeLbl = "Week to date";
                break;
            case 2:
                startDate = range.thisMonthStart;
                endDate = range.thisMonthEnd;
                rangeLbl = "Month to date";
                break;
        }

        // On change, the location picker reloads the widget with the new location and with the
        // value currently in the duration select, found by its prefixed id, so both filters
        // survive a reload.
        AppHelper.writeLocationPicker(filtercontents, settings, LocationID, null, "pU.getData(this,'Dash_InvoiceAnalyzer.jsp?LocationID='+this.value+'&Duration='+$$$('" + _baseUrl + "duration')); ", _baseUrl + "LocationID");

        AppHelper.writeSelectField(filtercontents, settings, AppHelper.translate(settings, "Duration"), "<select  class=\"form-control\" id=\"" + _baseUrl + "duration\" onchange=\"pU.getData(this,'Dash_InvoiceAnalyzer.jsp?LocationID='+$$$('" + _baseUrl + "LocationID')+'&Duration='+this.value); \">\n"
                + "<option value=\"0\" " + (Duration == 0 ? "selected" : "") + ">Today</option>\n"
                + "<option value=\"1\" " + (Duration == 1 ? "selected" : "") + ">Week to date</option>\n"
                + "<option value=\"2\" " + (Duration == 2 ? "selected" : "") + " >Month to date</option>\n"
                + "</select>\n");
        AppHelper.appendHtml(filtercontents, "<div class='clear mb10'></div>");

        // The tfs-data div opened here is left open so the analyzer output can be appended inside
        // it. The matching close tag comes at the start of the chart script block.
        AppHelper.appendHtml(filtercontents, "<div  class=\"scrolldiv table-responsive\">"
                + "<div id=\"" + _baseUrl + "charttarget\" class=\"datatarget\"></div>"
                + "</div>" // end scroll
                + "<div id=\"" + _baseUrl + "tfs-data\" class=\"tab-pane\" >");

        // These attributes reach the dispatched analyzer through the request, so they must be set
        // before dispatchToClass. Grouping is added only in the Today case.
        request.setAttribute("rpMode", "1");
        request.setAttribute("_noUI", "1");


        request.setAttribute("startDate", startDate);
        request.setAttribute("stopDate", endDate);
        if (Duration == 0) {
            request.setAttribute("Grouping", "7"); //today
        }
        request.setAttribute("CompareTo", "1");
        request.setAttribute("_4mdash", "1");

        // The analyzer writes into capturingResponse rather than straight to the client, and
        // getContent() returns that text so it can be spliced into filtercontents.
        CapturingResponse capturingResponse = new CapturingResponse(response);
        dispatchToClass(request, capturingResponse, db, settings, "/Fin_InvoiceAnalyzer.jsp", InvoiceAnalyzerServlet.class);
        AppHelper.appendHtml(filtercontents, capturingResponse.getContent());


        // After 500 ms the script sets the width to 96% of the enclosing .uiblockcell-body, with a
        // 700 px floor: a 600 px cell gives 576, which is raised to 700. The height is fixed at
        // 400, and the title uses the configured invoice label.
        AppHelper.appendHtml(filtercontents, "</div>"
                + "     <script> setTimeout( function () {  \n"
                + " var w=filter($('#" + _baseUrl + "charttarget').parents('.uiblockcell-body').eq(0).css('width'))*0.96;"
                + " if(w<700) w=700;"
                + "var h=400;"
                + " var t=$('table',$('#" + _baseUrl + "tfs-data')).eq(0);"
                + " drawLineChart(\n"
                + "            t\n"
                + "            ,'" + _baseUrl + "charttarget'\n"
                + "            ,w\n"
                + "            ,h\n"
                + "            ,''\n"
                + "\t      ,'Date'\n"
                + "\t      ,'" + settings.getInvoiceLabel() + " Analyzer'\n"
                + "            );  "
                + "}, 500 );\n"
                + "</script>    \n");

        AppHelper.setHtmlContentType(response);
        // The five-minute cache header is sent only when settings.cacheDynamic is true.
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
        return "Dash_InvoiceAnalyzer";
    }
}
