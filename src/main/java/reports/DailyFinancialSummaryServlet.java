/*
 * Builds the daily financial summary page: a filter form, the summary table rendered in-process by
 * FinancialSummaryServlet, a chart area and a details holder. For rpMode 1 to 5 nothing is
 * appended, so only the empty builder reaches writeOutput; any other value builds the full page.
 * The page's scripts tie the parts together. The chart reads the first table in the data target,
 * and the details button posts the form's filters to the details servlet and inserts the returned
 * fragment.
 */
package reports;

import app.dashboard.FinancialSummaryServlet;
import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Daily financial summary dashboard report.
 */
@WebServlet(name = "Reports_DailyFsummary", urlPatterns = {"/Reports_DailyFsummary", "/Reports_DailyFsummary.jsp"})
public class DailyFinancialSummaryServlet extends BaseServlet
{
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings sessionSettings)
    {
        AppHelper.checkSession(request, response, sessionSettings, dbConnector);
        AppHelper.checkModuleAccess2(request, sessionSettings, dbConnector, "51,52", true);
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder returnStr = new StringBuilder();
        // rpMode chooses between bare output for values 1 to 5 and the full page for every other
        // value, and is also passed on to writeOutput.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                // Defines startDetails on the page's script namespace. It hides the Get Details
                // button, unhides the details holder, and posts the filters to
                // Reports_DailyFsummaryDetails.jsp. startDate and stopDate both take the value of
                // the first datepicker input in the form, and the user id is read by the id formed
                // from the script name plus "UserID". On success the returned HTML replaces the
                // holder content, is scrolled into view and passed to pU.init_form_url, and only
                // then is the button shown again.
                AppHelper.appendHtml(returnStr, "<script type=\"text/javascript\">"
                        + "      pU.ps." + scriptName + ".startDetails=function()"
                        + "\t{\n"
                        + "\t$('#" + scriptName + "detailb').hide();\n"
                        + "\t$('#" + scriptName + "detailsholder').removeClass('hide');\n"
                        + "\t\n"
                        + "\t//alert(sDate+ \" \"+eDate);\n"
                        + "\t\n"
                        + "\t\n"
                        + "\t\tvar\tobj={\t\t\t\n"
                        + "                  startDate:$('#" + scriptName + "form1').find(\"input[datepicker='1']\").val(),\n"
                        + "                  stopDate:$('#" + scriptName + "form1').find(\"input[datepicker='1']\").val(),\n"
                        + "       UserID:$$$('" + scriptName + "UserID'),\n"
                        + "t:1,\n"
                        + "_noUI:1,\n"
                        + "ht:true,\n"
                        + "\t\t\t\t\tsd:true,\n"
                        + "\t\t\t\t\thts:true,\n"
                        + "\t\t\t\t\ttsort:true,\n"
                        + "\t\t\t\t\tLocationID:$('#" + scriptName + "form1').find(\".LocationID\").val(),\n"
                        + "     \n"
                        + "\t\t\t};\n"
                        + "\t \n"
                        + "\t \n"
                        + "  $.post(\"Reports_DailyFsummaryDetails.jsp\", obj,\n"
                        + "\t\tfunction(data){\n"
                        + "\t\t\t//alert(data);\n"
                        + "\t\t\t$('#" + scriptName + "detailsholder').html(data)[0].scrollIntoView(true);\n"
                        + "\t\t\tpU.init_form_url(\"#" + scriptName + "detailsholder\");\n"
                        + "                       $('#" + scriptName + "detailb').show();\n"
                        + "\t\t\t\t\t\t\n"
                        + "\t\t},'html'  );\n"
                        + "\t\n"
                        + "\t}\n"
                        + "\t\n"
                        + "</script>"
                        + "<div >"
                        + "<form  class=\"datasearchform form-horizontal\" id=\"" + scriptName + "form1\" method=\"post\" target=\"#" + scriptName + "datatarget\"  "
                        + "action=\"Dash_DFinSummary.jsp\" "
                        + " >");
                    // The date picker is added only when the session allows access right 52.
                    if (sessionSettings.isAccessAllowed(52))
                    {
                        AppHelper.appendDatePickerWithDate(returnStr, sessionSettings, "Date", "", AppHelper.translate(sessionSettings, "Select Date"));
                    }
                AppHelper.appendLocationSelect(returnStr, sessionSettings);
                    // The picker gets the id script name plus "UserID", which startDetails reads.
                    // It is prefilled from the UserID request parameter when one is present and
                    // left empty otherwise.
                    AppHelper.appendUserPicker(returnStr, sessionSettings, "userpicker", "UserID",
                            AppHelper.isNotNullString(AppHelper.getRawParam(request, "UserID")) ? AppHelper.getParamValue(request, "UserID") : "",
                            AppHelper.translate(sessionSettings, sessionSettings.getUserLabel()), new String[]{"id", scriptName + "UserID"});
                // Hidden fields send ht, t and tsort as 1 with each form submit, the same flags
                // set as request attributes for the first render below.
                AppHelper.appendHtml(returnStr,
                        "                                 <input  type=\"hidden\" name=\"ht\" value=\"1\"/>"
                        + "     <input  type=\"hidden\" name=\"t\" value=\"1\"/>"
                        + "     <input  type=\"hidden\" name=\"tsort\" value=\"1\"/>");
                // Fetch Data empties the chart and details areas before the form submits into the
                // data target, so results from earlier filters are not left beside the new table.
                AppHelper.appendHtml(returnStr,
                        "                    <div class=\"pull-right\"> "
                        + "<input type=\"submit\" onclick=\" $('#" + scriptName + "charttarget').empty();$('#" + scriptName + "detailsholder').empty();\" class=\"btn btn-primary\" value=\"Fetch Data\" />"
                        + " <input type=\"button\" class=\"btn btn-primary\" value=\"Show Chart\"  onclick=\"pU.ps." + scriptName + ".loaddailychat()\" />"
                        + "     <input type=\"Button\" class=\"btn btn-primary\" id=\"" + scriptName + "detailb\" value=\"Get Details\"  onclick=\"pU.ps." + scriptName + ".startDetails()\"/>"
                        + "</div>"
                        + "</form>"
                        + "</div>"
                        + "       <div class=\"datatarget\"   id=\"" + scriptName + "datatarget\">");
                // These attributes carry the flags to the dispatched FinancialSummaryServlet for
                // the first render; _noUI is set as the string "1" while the others are the
                // integer 1.
                request.setAttribute("t", 1);
                request.setAttribute("ht", 1);
                request.setAttribute("tsort", 1);
                request.setAttribute("_noUI", "1");
                // The capturing wrapper collects the dispatched servlet's output rather than
                // sending it, so the output can be placed inside the data target div opened just
                // above and closed just below.
                CapturingResponse capturing = new CapturingResponse(response);
                dispatchToClass(request, capturing, dbConnector, sessionSettings, "/Dash_DFinSummary.jsp", FinancialSummaryServlet.class);
                AppHelper.appendHtml(returnStr, capturing.getContent());
                // In loaddailychat the chart width is 0.96 times the parent width as returned by
                // filter, raised to at least 700. A 1000px parent gives 960, while a 600px parent
                // gives 576, which is then raised to 700. The height is fixed at 500, and the
                // first table in the data target is what drawTFSChart receives.
                AppHelper.appendHtml(returnStr,
                        "</div>"
                        + "<div  class=\"scrolldiv table-responsive\">"
                        + "       <div id=\"" + scriptName + "charttarget\" class=\"hide datatarget\">"
                        + "</div>"
                        + "</div> \n"
                        + "       <script type=\"text/javascript\">"
                        + "      pU.ps." + scriptName + ".loaddailychat=function()"
                        + "\t{\n"
                        + "\t\t\t\t\t\t  // alert('called');\n"
                        + "\t\t\t\t\t\t   $('#" + scriptName + "charttarget').removeClass('hide').empty();\n"
                        + " var w=filter($('#" + scriptName + "charttarget').parent().css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + " var t=$('table',$('#" + scriptName + "datatarget')).eq(0);"
                        + "\t\t\t\tdrawTFSChart("
                        + "\t\t\t\tt"
                        + "\t\t\t\t,'" + scriptName + "charttarget'"
                        + "\t\t\t\t,w"
                        + "\t\t\t\t,h"
                        + "\t\t\t\t,'Daily Financial Summary '"
                        + "\t\t\t\t);\n"
                        + "\t\t\t\n"
                        + "\t}\n"
                        + "\t</script>"
                        + "       <div class=\"clear\"><br/></div>"
                        + "       <div id=\"" + scriptName + "detailsholder\" class=\"hide scrolldiv\">"
                        + "       </div>"
                );

                break;
        }
        // Sends the builder through writeOutput with the translated page title and rpMode; for
        // rpMode 1 to 5 the builder is still empty here.
        AppHelper.writeOutput(request, response, dbConnector, sessionSettings, AppHelper.translate(sessionSettings, "Daily Financial Summary"), returnStr, rpMode);
    }

    // Returns the same string as the servlet's annotated name.
    @Override
    public String getServletInfo()
    {
        return "Reports_DailyFsummary";
    }
}
