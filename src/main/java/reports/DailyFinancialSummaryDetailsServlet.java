/*
 * Renders an HTML fragment of report panels for one set of filters. It reads the optional start
 * date, stop date, user and location parameters and turns the non-blank ones into one query
 * suffix. It then emits a panel for each view, made of a hidden remove bar, a heading, and an
 * empty div with a script that hands pU.geturl that view's URL and the div's id. A final script
 * adds hover behaviour to the panels. The fragment goes straight to the response writer, and the
 * summary page's Get Details button fetches it by a POST to this servlet's .jsp pattern.
 */
package reports;

import app.db.DbConnector;
import java.io.IOException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Details panel for the daily financial summary dashboard.
 */
@WebServlet(name = "Reports_DailyFsummaryDetails", urlPatterns = {"/Reports_DailyFsummaryDetails", "/Reports_DailyFsummaryDetails.jsp"})
public class DailyFinancialSummaryDetailsServlet extends BaseServlet
{
    // Runs the session check, then the module check, before any parameter is read. Both use the
    // same module list "51,52" as the summary page, but pass false where that page passes true as
    // the last argument.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings sessionSettings) throws IOException
    {
        AppHelper.checkSession(request, response, sessionSettings, dbConnector);
        AppHelper.checkModuleAccess2(request, sessionSettings, dbConnector, "51,52", false);
        // The script name prefixes every target div id below, keeping these ids apart from ids
        // built from other script names on the host page.
        String scriptName = AppHelper.getScriptName(request);
        StringBuilder returnStr = new StringBuilder();
            // Each filter defaults to an empty string. The raw parameter is checked first, and
            // only a non-null raw value leads to reading the processed value, so an absent
            // parameter keeps the default.
            String startDate = "";
            if (AppHelper.isNotNullString(AppHelper.getRawParam(request, "startDate")))
            {
                startDate = AppHelper.getParamValue(request, "startDate");
            }
            String stopDate = "";
            if (AppHelper.isNotNullString(AppHelper.getRawParam(request, "stopDate")))
            {
                stopDate = AppHelper.getParamValue(request, "stopDate");
            }
            String UserID = "";
            if (AppHelper.isNotNullString(AppHelper.getRawParam(request, "UserID")))
            {
                UserID = AppHelper.getParamValue(request, "UserID");
            }
            String locationID = "";
            if (AppHelper.isNotNullString(AppHelper.getRawParam(request, "LocationID")))
            {
                locationID = AppHelper.getParamValue(request, "LocationID");
            }
            // Collects "&name=value" pairs for the non-blank filters in a fixed order: startDate,
            // stopDate, UserID, LocationID. Every panel URL appends this same suffix, so all
            // panels are filtered alike. With no filters it stays empty and the views get only
            // their fixed parameters.
            String tpmMoreParams = "";
            if (AppHelper.isNotBlank(startDate))
            {
                // Values are URL-encoded as UTF-8, so an input such as "a&b" becomes "a%26b" and
                // cannot split into an extra parameter in the panel URLs.
                tpmMoreParams += "&startDate=" + URLEncoder.encode(startDate, StandardCharsets.UTF_8);

            }
            if (AppHelper.isNotBlank(stopDate))
            {
                tpmMoreParams += "&stopDate=" + URLEncoder.encode(stopDate, StandardCharsets.UTF_8);

            }
            if (AppHelper.isNotBlank(UserID))
            {
                tpmMoreParams += "&UserID=" + URLEncoder.encode(UserID, StandardCharsets.UTF_8);

            }
            if (AppHelper.isNotBlank(locationID))
            {
                tpmMoreParams += "&LocationID=" + URLEncoder.encode(locationID, StandardCharsets.UTF_8);

            }
            // Opens the first panel. The control bar holding the remove icon starts with
            // display:none and is shown by the hover script at the end. Clicking the icon removes
            // the whole panel, which is the span's grandparent.
            AppHelper.appendHtml(returnStr, "<div class='reportcenterobject dailysummarydetails' style='margin-top:10px;'>"
                    + " <div class='reportcentercontrol' style=' text-align:right;display:none; width:100%; background-color:#ccc;'>"
                    + " <span  title='Remove' class='link' "
                    + "onclick='$(this).parent().parent().remove()'><i class=\"taskicon red fa fa-times \"  /></span></div>");
            // The heading is the session's quotation label with an "s" appended, so it follows
            // whatever label the session holds.
            AppHelper.appendHtml(returnStr, "\t\t\t  <h3 class='pagetitle'>" + sessionSettings.getQuotationLabel() + "s</h3>");
            // The div id ends in "_quot" and the script passes the same string to pU.geturl, so
            // the two must stay identical. The view URL carries rpMode=1 and RowLimit=-1 like
            // every other panel, followed by the filter suffix.
            AppHelper.appendHtml(returnStr, "<div id='" + scriptName + "datadiv_quot'></div><script> "
                    + "$(document).ready(function(){"
                    + "pU.geturl("
                    + "'Sales_PInvoiceView.jsp?rpMode=1&RowLimit=-1" + tpmMoreParams + "'" + ",'" + scriptName + "datadiv_quot'" + ");"
                    + "});"
                    + "</script>");

            // Closes the panel container; each panel is opened, filled with its heading and target
            // div, and closed here before the next one starts.
            AppHelper.appendHtml(returnStr, "</div>");
            AppHelper.appendHtml(returnStr, "<div class='reportcenterobject dailysummarydetails' style='margin-top:10px;'>"
                    + " <div class='reportcentercontrol' style=' text-align:right;display:none; width:100%; background-color:#ccc;'> <span  title='Remove' class='link' "
                    + "onclick='$(this).parent().parent().remove()'><i class=\"taskicon red fa fa-times \"  /></span></div>");
            // The invoice panel repeats the quotation pattern with the session's invoice label and
            // the "_invo" target.
            AppHelper.appendHtml(returnStr, "\t\t\t  <h3 class='pagetitle'>" + sessionSettings.getInvoiceLabel() + "s</h3>");
            AppHelper.appendHtml(returnStr, "<div id='" + scriptName + "datadiv_invo'></div><script> "
                    + "$(document).ready(function(){"
                    + "pU.geturl("
                    + "'Sales_InvoiceView.jsp?rpMode=1&RowLimit=-1" + tpmMoreParams + "'" + ",'" + scriptName + "datadiv_invo'" + ");"
                    + "});"
                    + "</script>");
            AppHelper.appendHtml(returnStr, "</div>");
            AppHelper.appendHtml(returnStr, "<div class='reportcenterobject dailysummarydetails' style='margin-top:10px;'>"
                    + " <div class='reportcentercontrol' style=' text-align:right;display:none; width:100%; background-color:#ccc;'> <span  title='Remove' class='link' "
                    + "onclick='$(this).parent().parent().remove()'><i class=\"taskicon red fa fa-times \"  /></span></div>");
            // The two receipt panels share Sales_ReceiptView.jsp and differ only in PaymentMode: 0
            // under the cash heading here, 1 under the bank heading next.
            AppHelper.appendHtml(returnStr, "\t\t\t   <h3 class='pagetitle'>Receipts(Cash Received)</h3>");
            AppHelper.appendHtml(returnStr, "<div id='" + scriptName + "datadiv_recpt'></div><script> "
                    + "$(document).ready(function(){"
                    + "pU.geturl("
                    + "'Sales_ReceiptView.jsp?rpMode=1&RowLimit=-1&PaymentMode=0" + tpmMoreParams + "'" + ",'" + scriptName + "datadiv_recpt'" + ");"
                    + "});"
                    + "</script>");
            AppHelper.appendHtml(returnStr, "</div>");
            AppHelper.appendHtml(returnStr, "<div class='reportcenterobject dailysummarydetails' style='margin-top:10px;'>"
                    + " <div class='reportcentercontrol' style=' text-align:right;display:none; width:100%; background-color:#ccc;'> <span  title='Remove' class='link' "
                    + "onclick='$(this).parent().parent().remove()'><i class=\"taskicon red fa fa-times \"  /></span></div>");
            AppHelper.appendHtml(returnStr, "\t\t\t   <h3 class='pagetitle'>Receipts(Paid To Bank)</h3>");
            // The "_recpt1" suffix keeps this second receipt target apart from the first, since
            // both load the same view.
            AppHelper.appendHtml(returnStr, "<div id='" + scriptName + "datadiv_recpt1'></div><script> "
                    + "$(document).ready(function(){"
                    + "pU.geturl("
                    + "'Sales_ReceiptView.jsp?rpMode=1&RowLimit=-1&PaymentMode=1" + tpmMoreParams + "'" + ",'" + scriptName + "datadiv_recpt1'" + ");"
                    + "});"
                    + "</script>");
            AppHelper.appendHtml(returnStr, "</div>");
            AppHelper.appendHtml(returnStr, "<div class='reportcenterobject dailysummarydetails' style='margin-top:10px;'>"
                    + " <div class='reportcentercontrol' style=' text-align:right;display:none; width:100%; background-color:#ccc;'> <span  title='Remove' class='link' "
                    + "onclick='$(this).parent().parent().remove()'><i class=\"taskicon red fa fa-times \"  /></span></div>");
            // Credit and debit panels both use Sales_JournalView.jsp. Type=1 goes with the
            // translated "Credit" heading and Type=0 with "Debit", each followed by the session's
            // fund note label plus "s".
            AppHelper.appendHtml(returnStr, "\t\t\t   <h3 class='pagetitle'>" + AppHelper.translate(sessionSettings, "Credit") + " " + sessionSettings.getFundNoteLabel() + "s</h3>");
            AppHelper.appendHtml(returnStr, "<div id='" + scriptName + "datadiv_jour'></div><script> "
                    + "$(document).ready(function(){"
                    + "pU.geturl("
                    + "'Sales_JournalView.jsp?rpMode=1&RowLimit=-1&Type=1" + tpmMoreParams + "'" + ",'" + scriptName + "datadiv_jour'" + ");"
                    + "});"
                    + "</script>");
            AppHelper.appendHtml(returnStr, "</div>");
            AppHelper.appendHtml(returnStr, "<div class='reportcenterobject dailysummarydetails' style='margin-top:10px;'>"
                    + " <div class='reportcentercontrol' style=' text-align:right;display:none; width:100%; background-color:#ccc;'> <span  title='Remove' class='link' "
                    + "onclick='$(this).parent().parent().remove()'><i class=\"taskicon red fa fa-times \"  /></span></div>");
            AppHelper.appendHtml(returnStr, "\t\t\t   <h3 class='pagetitle'>" + AppHelper.translate(sessionSettings, "Debit") + " " + sessionSettings.getFundNoteLabel() + "s</h3>");
            AppHelper.appendHtml(returnStr, "<div id='" + scriptName + "datadiv_jour0'></div><script> "
                    + "$(document).ready(function(){"
                    + "pU.geturl("
                    + "'Sales_JournalView.jsp?rpMode=1&RowLimit=-1&Type=0" + tpmMoreParams + "'" + ",'" + scriptName + "datadiv_jour0'" + ");"
                    + "});"
                    + "</script>");
            AppHelper.appendHtml(returnStr, "</div>");
            AppHelper.appendHtml(returnStr, "<div class='reportcenterobject dailysummarydetails' style='margin-top:10px;'>"
                    + " <div class='reportcentercontrol' style=' text-align:right;display:none; width:100%; background-color:#ccc;'> <span  title='Remove' class='link' "
                    + "onclick='$(this).parent().parent().remove()'><i class=\"taskicon red fa fa-times \"  /></span></div>");
            AppHelper.appendHtml(returnStr, "\t\t\t   <h3 class='pagetitle'>" + AppHelper.translate(sessionSettings, "Expenses") + "</h3>");
            // The expenses and bank lodgement panels load finance views with no fixed parameter
            // beyond rpMode and RowLimit.
            AppHelper.appendHtml(returnStr, "<div id='" + scriptName + "datadiv_exp'></div><script> "
                    + "$(document).ready(function(){"
                    + "pU.geturl("
                    + "'Fin_ExpenseView.jsp?rpMode=1&RowLimit=-1" + tpmMoreParams + "'" + ",'" + scriptName + "datadiv_exp'" + ");"
                    + "});"
                    + "</script>");
            AppHelper.appendHtml(returnStr, "</div>");
            AppHelper.appendHtml(returnStr, "<div class='reportcenterobject dailysummarydetails' style='margin-top:10px;'>"
                    + " <div class='reportcentercontrol' style=' text-align:right;display:none; width:100%; background-color:#ccc;'> <span  title='Remove' class='link' "
                    + "onclick='$(this).parent().parent().remove()'><i class=\"taskicon red fa fa-times \"  /></span></div>");
            AppHelper.appendHtml(returnStr, "\t\t\t   <h3 class='pagetitle'>" + AppHelper.translate(sessionSettings, "Bank Lodgement") + "</h3>");
            AppHelper.appendHtml(returnStr, "<div id='" + scriptName + "datadiv_bankc'></div><script> "
                    + "$(document).ready(function(){"
                    + "pU.geturl("
                    + "'Fin_BankedCashView.jsp?rpMode=1&RowLimit=-1" + tpmMoreParams + "'" + ",'" + scriptName + "datadiv_bankc'" + ");"
                    + "});"
                    + "</script>");
            AppHelper.appendHtml(returnStr, "</div>");
            AppHelper.appendHtml(returnStr, "<div class='reportcenterobject dailysummarydetails' style='margin-top:10px;'>"
                    + " <div class='reportcentercontrol' style=' text-align:right;display:none; width:100%; background-color:#ccc;'> <span  title='Remove' class='link' "
                    + "onclick='$(this).parent().parent().remove()'><i class=\"taskicon red fa fa-times \"  /></span></div>");
            // Both payment voucher panels use PVoucher_View.jsp. PMode=0 pairs with the cash
            // heading and the "_pvc" target, and PMode=1 with the bank heading and "_pvb".
            AppHelper.appendHtml(returnStr, "\t\t\t   <h3 class='pagetitle'>Payment Voucher(Cash)</h3>");
            AppHelper.appendHtml(returnStr, "<div id='" + scriptName + "datadiv_pvc'></div><script> "
                    + "$(document).ready(function(){"
                    + "pU.geturl("
                    + "'PVoucher_View.jsp?rpMode=1&RowLimit=-1&PMode=0" + tpmMoreParams + "'" + ",'" + scriptName + "datadiv_pvc'" + ");"
                    + "});"
                    + "</script>");
            AppHelper.appendHtml(returnStr, "</div>");
            AppHelper.appendHtml(returnStr, "<div class='reportcenterobject dailysummarydetails' style='margin-top:10px;'>"
                    + " <div class='reportcentercontrol' style=' text-align:right;display:none; width:100%; background-color:#ccc;'> <span  title='Remove' class='link' "
                    + "onclick='$(this).parent().parent().remove()'><i class=\"taskicon red fa fa-times \"  /></span></div>");
            AppHelper.appendHtml(returnStr, "\t\t\t   <h3 class='pagetitle'>Payment Voucher(Bank)</h3>");
            AppHelper.appendHtml(returnStr, "<div id='" + scriptName + "datadiv_pvb'></div><script> "
                    + "$(document).ready(function(){"
                    + "pU.geturl("
                    + "'PVoucher_View.jsp?rpMode=1&RowLimit=-1&PMode=1" + tpmMoreParams + "'" + ",'" + scriptName + "datadiv_pvb'" + ");"
                    + "});"
                    + "</script>");
            AppHelper.appendHtml(returnStr, "</div>");
            // Placed after all panels so that, when this script runs, the class selector already
            // finds every panel above it. While hovered, each panel shows its own control bar and
            // a grey border, and leaving hides them again. The handlers go only on elements that
            // exist when the script runs, so panels added later get no hover binding.
            AppHelper.appendHtml(returnStr, "<script> "
                    + "$('.dailysummarydetails').hover(\n"
                    + "function(){\n"
                    + "    $('> .reportcentercontrol',this).show();\n"
                    + "    $(this).css({'border':'solid 1px #ccc'});\n"
                    + "},\n"
                    + "function(){\n"
                    + "    $('> .reportcentercontrol',this).hide();\n"
                    + "    $(this).css({'border':'none'});\n"
                    + "}\n"
                    + ");"
                    + "</script>");

        // Sets the HTML content type, and adds the five-minute cache header only when the
        // session's cacheDynamic flag is on, before the builder is written to the response writer.
        AppHelper.setHtmlContentType(response);
        if (sessionSettings.cacheDynamic)
        {
            AppHelper.setCache5Minutes(response);
        }
        AppHelper.writeBuilder(response.getWriter(), returnStr);
    }

    // Returns the same string as the servlet's annotated name.
    @Override
    public String getServletInfo()
    {
        return "Reports_DailyFsummaryDetails";
    }
}
