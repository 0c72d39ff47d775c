/*
 * Builds a petty-cash expense breakdown page whose content depends on the integer rpMode request
 * parameter. Any value other than 1 to 5 produces a filter form with location, date range and
 * user, plus a script that draws a pie chart for each table in the data target. Modes 1 to 3 run
 * three aggregate queries over one shared filter map and write one table per grouping. Modes 4 and
 * 5 write nothing. Every mode hands the collected HTML and the mode to AppHelper.writeOutput,
 * after the session and module-access checks.
 */
package app.pettycash;

import app.web2.AppHelper;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * @web.servlet                    name="Fin_PettyCashViewEntriesBreakdown"
 * @web.servlet-mapping        url-pattern="/Fin_PettyCashViewEntriesBreakdown"
 */
@WebServlet(name = "Fin_PettyCashViewEntriesBreakdown", urlPatterns = {"/Fin_PettyCashViewEntriesBreakdown", "/Fin_PettyCashViewEntriesBreakdown.jsp"})
public class PettyCashBreakdownServlet extends app.web2.BaseServlet {	
    
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, app.db.DbConnector db, app.session.SessionSettings settings) {
        // Both checks run before any request value is read, so every mode sits behind the same
        // session and module-access test.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "501", true);
        String title = "";
        String pagename = AppHelper.getScriptName(request);
        String chart = "";
        app.db.ResultSetWrapper rs;
        StringBuilder html = new StringBuilder();
        // Whatever getIntParam returns outside 1 to 5, including for a missing parameter, falls to
        // the default branch.
        int rpmode = AppHelper.getIntParam(request, "rpMode");
        switch (rpmode) {

            default:
                // The callback names pU.ps.<pagename>.drawchart, which is the function the script
                // below assigns, so the two strings must stay in step.
                AppHelper.writeChartHeader(html, settings, pagename, new String[]{"callback", "pU.ps." + pagename + ".drawchart"});
                AppHelper.appendEmptyLocationSelect(html, settings);
                AppHelper.appendEmptyDateRange(html, settings);
                // The picker is prefilled with the submitted UserID when one is present, otherwise
                // left empty. Its label is the translated user label with -ID appended.
                AppHelper.appendUserPicker(html, settings, "userpicker", "UserID", (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID")) ? AppHelper.getParamText(request, "UserID") : ""), AppHelper.translate(settings, settings.getUserLabel()) + "-ID", new String[0]);
                AppHelper.appendChartTarget(html, settings, pagename, 0);
                // Chart width is the enclosing panel width times 0.96, with a floor of 700. For
                // example, a 1000px panel gives 960, and a 600px panel gives 576, which is raised
                // to 700. Height is fixed at 500. A numbered chart div, starting at 1, is appended
                // beside each table inside the data target, and a pie chart is drawn into it.
                AppHelper.appendHtml(html, "                       <script>   pU.ps." + pagename + ".drawchart=function()\n"
                        + "\t{"
                        + "var par=$('#" + pagename + "charttarget');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + " var chartc=0;"
                        + "$('table',$('#" + pagename + "datatarget')).each(function(){"
                        + "  chartc++;"
                        + "  var tab_=$(this);"
                        + "  var tt='';"
                        + "tab_.parent().append('<div id=\"" + pagename + "chart_'+chartc+'\"></div>');\n"
                        + "drawPieChart(tab_,'" + pagename + "chart_'+chartc,w,h,tt);"
                        + "});\n"
                        + "\t}"
                        + "</script>    \n");
                break;
            case 3:
            case 2:
            case 1: {
                // Modes 1, 2 and 3 share this body, so the mode number does not change which
                // queries run.
                String sdate = AppHelper.startDate(request, settings);
                String edate = AppHelper.stopDate(request, settings);
                String vlid = AppHelper.locationFilter(request, settings, db);
                String vgid = "";
                String vuid="";
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID"))) {
                    vuid = AppHelper.getParamText(request, "UserID");
                }
                // Type is always 2. Every other key is added only when its value is non-blank, so
                // a blank filter is left out of the map entirely.
                Map xparams=new HashMap();
                xparams.put("Type", "2");
                if (AppHelper.isNotBlank(vlid)) {
                    xparams.put("LocationID", vlid);
                }
                if (AppHelper.isNotBlank(settings.allowedLocations)) {
                    xparams.put("LocationIDs", settings.allowedLocations);
                }
                if (AppHelper.isNotBlank(sdate)) {
                    xparams.put("startDate", sdate);
                }
                if (AppHelper.isNotBlank(edate)) {
                    xparams.put("stopDate", edate);
                }
                if (AppHelper.isNotBlank(vuid)) {
                   xparams.put("UserID", vuid);
                }

                // The dates are printed exactly as startDate and stopDate return them, so a blank
                // one shows as a gap in the heading.
                AppHelper.appendHtml(html, "<h3 >Petty-Cash-Expense between " + sdate + " and " + edate + "</h3>");

                // The builder's text is spliced between the select list and GROUP BY, so it has to
                // start with the FROM clause and its filters. The sum weights each row's Amount by
                // its ToGCRate.
                chart = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`pettycashitem`.`LocationID` "+DefaultReport.buildPettyCashItemQuery(false, settings.getSettingOrZero("ExpenseEditLimit"), xparams)+" group by `LocationID` ";
                AppHelper.appendHtml(html, "<div ><h3 class=\"underline\">Distribution of Petty-Cash-Expense by " + (settings.getOfficeLocationLabel()) + "</h3><table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>" + settings.getOfficeLocationLabel() + "</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");

                // Each grouped row becomes one table row, with the location id turned into a name
                // through settings.
                rs = db.query(chart);
                while (rs.next()) {
                    AppHelper.appendHtml(html, "<tr><td>" + settings.getLocationName(rs.getInt("LocationID")) + "</td><td>" + AppHelper.formatAmountWithSymbol(rs.getString("data"), settings.getCurrencyHtmlEntity()) + "</td></tr>");
                }
                // refreshRows is called once a wrapper's rows are consumed, before rs is
                // reassigned to the next query.
                rs.refreshRows();
                AppHelper.appendHtml(html, "</tbody>    </table></div>");

                // This uses the same filter map and builder call as the location table, with only
                // the grouping column changed, so all three tables cover the same entries.
                chart = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`pettycashitem`.`UserID` "+DefaultReport.buildPettyCashItemQuery(false, settings.getSettingOrZero("ExpenseEditLimit"), xparams)+" group by `UserID` ";
                AppHelper.appendHtml(html, "<div ><h3 class=\"underline\">Distribution of Petty-Cash-Expense by " + (settings.getUserLabel()) + "-Registration</h3><table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>" + settings.getUserLabel() + "</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");

                rs = db.query(chart);
                while (rs.next()) {
                    // User ids are turned into full names through settings, the same way location
                    // ids are turned into names above.
                    AppHelper.appendHtml(html, "<tr><td>" + settings.getUserFullName(rs.getInt("UserID")) + "</td><td>" + AppHelper.formatAmountWithSymbol(rs.getString("data"), settings.getCurrencyHtmlEntity()) + "</td></tr>");
                }
                rs.refreshRows();

                AppHelper.appendHtml(html, "</tbody>    </table></div>");
                // This grouping is by CategoryID; its names come from a separate lookup per row
                // below.
                chart = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`pettycashitem`.`CategoryID` "+DefaultReport.buildPettyCashItemQuery(false, settings.getSettingOrZero("ExpenseEditLimit"), xparams)+" group by `CategoryID` ";
                
                AppHelper.appendHtml(html, "<div ><h3 class=\"underline\">Distribution of Petty-Cash-Expense by Fund-Category</h3><table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>Fund-Category</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");
                rs = db.query(chart);

                while (rs.next()) {
                    // Category names are not joined into the aggregate, so each grouped row
                    // triggers one lookup by its CategoryID. Ten categories mean eleven queries
                    // for this table.
                    app.db.ResultSetWrapper rs2 = db.query("SELECT `Name` FROM `expense_category` where `ID`=" + rs.getInt("CategoryID"));
                    rs2.next();
                    String categoryName = rs2.getString("Name");
                    rs2.refreshRows();
                    AppHelper.appendHtml(html, "<tr><td>" + categoryName + "</td><td>" + AppHelper.formatAmountWithSymbol(rs.getString("data"), settings.getCurrencyHtmlEntity()) + "</td></tr>");
                }
                rs.refreshRows();
                

                AppHelper.appendHtml(html, "</tbody>    </table></div>");

            }
            break;
            case 5:
            // Modes 4 and 5 add nothing, so writeOutput receives an empty builder for them.
            case 4: {
                break;
            }
        }
        // The title is built from two translated words and a literal "Breakdown"; rpmode is passed
        // on with the HTML.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "View") + " " + AppHelper.translate(settings, "Expense") + " Breakdown ", html, rpmode);

    }

    @Override
    public String getServletInfo() {
        return "Fin_PettyCashViewEntriesBreakdown";
    }
}
