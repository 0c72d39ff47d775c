/*
 * Renders the periodic financial summary page: a filter form, an initial summary embedded from the
 * financial summary servlet, and scripts for a chart and a details panel. Only rpMode 0 or an
 * unlisted value produces content; modes 1 to 5 send an empty body through writeOutput. The form
 * posts to Dash_PFinSummary.jsp and names the data target div as its target. Show Chart draws from
 * the first table in that div, while Get Details posts the current filter values to
 * Reports_PeriodicFsummaryDetails.jsp and loads the reply into a separate holder.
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

@WebServlet(name = "Reports_PeriodicFsummary", urlPatterns = {
    "/Reports_PeriodicFsummary", "/Reports_PeriodicFsummary.jsp"
})
public class PeriodicFinancialSummaryReport extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "52", true);

        String mainId = AppHelper.getScriptName(request);
        StringBuilder output = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 0:
            default:
                // startDetails hides the Get Details button while its request is out and shows it
                // again in the success callback. The posted object reads the dates from the inputs
                // marked startDate and stopDate, the user from the picker id and the location from
                // the .LocationID field, with _noUI set to 1.
                AppHelper.appendHtml(output, "<script type=\"text/javascript\">" +
                        "      pU.ps." + mainId + ".startDetails=function()\t{\n" +
                        "                       $('#" + mainId + "detailb').hide();\n" +
                        "\t$('#" + mainId + "detailsholder').removeClass('hide');\n" +
                        "\t\n" +
                        "\t//alert(sDate+ \" \"+eDate);\n" +
                        "\t\n" +
                        "\t\n" +
                        "\t\t\tvar obj={\t\t\t\n" +
                        "\t\tstartDate:$('#" + mainId + "form1').find(\"input[startDate='1']\").val(),\n" +
                        "\t\tstopDate:$('#" + mainId + "form1').find(\"input[stopDate='1']\").val(),\n" +
                        "       UserID:$$$('" + mainId + "UserID'),\n" +
                        "_noUI:1,\n" +
                        "\t\t\t\t\tLocationID:$('#" + mainId + "form1').find(\".LocationID\").val(),\n" +
                        "     \n" +
                        "\t\t\t};\n" +
                        "\t \n" +
                        "\t \n" +
                        "  $.post(\"Reports_PeriodicFsummaryDetails.jsp\", obj,\n" +
                        "\t\tfunction(data){\n" +
                        "\t\t\t//alert(data);\n" +
                        "\t\t\t$('#" + mainId + "detailsholder').html(data)[0].scrollIntoView(true);\n" +
                        "\t\t\tpU.init_form_url(\"#" + mainId + "detailsholder\");\n" +
                        "                       $('#" + mainId + "detailb').show();\n" +
                        "\t\t\t\t\t\t\n" +
                        "\t\t},'html'  );\n" +
                        "\t\n" +
                        "\t}\n" +
                        "\t\n" +
                        "</script>" +
                        "<div >" +
                        "<form class=\"datasearchform form-horizontal\"  method=\"post\" " +
                        "   id=\"" + mainId + "form1\" target=\"#" + mainId + "datatarget\" " +
                        " action=\"Dash_PFinSummary.jsp\">" +
                        "    \n");
                AppHelper.appendDateFilter(output, settings);
                AppHelper.appendLocationFilter(output, settings);
                // When the request carries a UserID the picker is pre-filled with it, otherwise it
                // starts empty; both branches give the picker the id mainId+UserID that
                // startDetails reads.
                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "UserID"))) {
                    AppHelper.appendUserPicker(output, settings, "userpicker", "UserID", AppHelper.getStringValue(request, "UserID"), AppHelper.translate(settings, settings.getUserLabel()), new String[]{
                        "id", mainId + "UserID"
                    });
                } else {
                    AppHelper.appendUserPicker(output, settings, "userpicker", "UserID", "", AppHelper.translate(settings, settings.getUserLabel()), new String[]{
                        "id", mainId + "UserID"
                    });
                }
                // The hidden fields ht, t and tsort are each sent as 1 with every form submit.
                AppHelper.appendHtml(output, "" +
                        "<input  type=\"hidden\" name=\"ht\" value=\"1\"/> " +
                        "    <input  type=\"hidden\" name=\"t\" value=\"1\"/> " +
                        "    <input  type=\"hidden\" name=\"tsort\" value=\"1\"/>");
                // Fetch Data clears the chart and details panes before submitting, so output from
                // an earlier period is not left next to the new figures.
                AppHelper.appendHtml(output, "" +
                        "<div class=\"pull-right\"> <input type=\"submit\" onclick=\"$('#" + mainId + "charttarget').empty();$('#" + mainId + "detailsholder').empty();\" " +
                        "class=\"btn btn-primary\" value=\"Fetch Data\" />" +
                        "    <input type=\"button\" class=\"btn btn-primary\" value=\"Show Chart\" onclick=\"pU.ps." + mainId + ".loadperiodicchat()\" /> " +
                        " <input type=\"Button\" class=\"btn btn-primary\" id=\"" + mainId + "detailb\" value=\"Get Details\"  onclick=\"pU.ps." + mainId + ".startDetails()\"/>" +
                        "</div>" +
                        "</form>" +
                        "</div>" +
                        "    " +
                        "       <div class=\"datatarget\"  id=\"" + mainId + "datatarget\">");
                // The _noUI attribute is set before dispatch and the response is wrapped in
                // CapturingResponse, so the dashboard servlet's output is collected as text and
                // placed inside the still-open datatarget div.
                request.setAttribute("_noUI", "1");
                CapturingResponse capture = new CapturingResponse(response);
                dispatchToClass(request, capture, db, settings, "/Dash_DFinSummary.jsp", FinancialSummaryServlet.class);
                AppHelper.appendHtml(output, capture.getContent());

                // The chart target starts hidden, and loadperiodicchat unhides and empties it on
                // each call. It then draws from the first table in the data target at 96 percent
                // of the parent width, with a 700 pixel minimum and a 500 pixel height.
                AppHelper.appendHtml(output, "</div>      \n      \n      \n<div  class=\"scrolldiv table-responsive\">" +
                        "       <div id=\"" + mainId + "charttarget\" class=\"hide datatarget\"></div>" +
                        "</div> \n" +
                        "       <script type=\"text/javascript\">" +
                        "      pU.ps." + mainId + ".loadperiodicchat=function()\t{\n" +
                        "\t\t\t\t\t\t   $('#" + mainId + "charttarget').removeClass('hide').empty();\n" +
                        "\t\t\t\t\t\t   \n" +
                        " var w=filter($('#" + mainId + "charttarget').parent().css('width'))*0.96;" +
                        " if(w<700) w=700;" +
                        "var h=500;" +
                        " var t=$('table',$('#" + mainId + "datatarget')).eq(0);" +
                        "\t\t\t\tdrawTFSChart(" +
                        "\t\t\t\tt" +
                        "\t\t\t\t,'" + mainId + "charttarget'" +
                        "\t\t\t\t,w" +
                        "\t\t\t\t,h" +
                        "\t\t\t\t,'Periodic Financial Summary'" +
                        "\t\t\t\t);\n" +
                        "}\n" +
                        "\t</script>" +
                        "      \n" +
                        "       <div class=\"clear\"><br/></div>" +
                        "       <div id=\"" + mainId + "detailsholder\" class=\"hide scrolldiv\">" +
                        "       </div>");
                break;
            // These modes add nothing to output; the page still goes through writeOutput with the
            // translated title.
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
        }
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Periodic Financial Summary"), output, rpMode);
    }

    @Override
    public String getServletInfo() {
        // Returns the same name the servlet is registered under.
        return "Reports_PeriodicFsummary";
    }
}
