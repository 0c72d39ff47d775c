/*
 * Serves the page for writing the quotation-labelled invoice. It first checks the session and
 * access to module "14", then requires the daily balance check to pass. It then builds the whole
 * page in one buffer, using writer steps inherited from SalesInvoiceVisualWriter, and sends it
 * under the translated "Write" plus quotation-label title.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.balance.BalanceCheck;
import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;

@WebServlet(name = "Sales_PInvoiceWriteVisual", urlPatterns = {"/Sales_PInvoiceWriteVisual",
    "/Sales_PInvoiceWriteVisual.jsp"})
public class PInvoiceWriteServlet extends SalesInvoiceVisualWriter {

    @Override
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "14", true);
        String URL = AppHelper.getScriptName(request);
        String incJrnl = "";
        StringBuilder hBuffer = new StringBuilder();
        int rpMode = AppHelper.getReportMode(request, "rpMode");
        // On failure only the SpecialException setting text goes to the footer, and the method
        // returns before writeOutput, so no page body is sent.
        if (!BalanceCheck.checkDailyBalance(request, hBuffer, db, settings)) {
            settings.setFooterBuffer(settings.getSettingString("SpecialException"));
            return;
        }

        // The three writer steps append to hBuffer in page order: scripts, the visual form, then
        // extra information tied to the invoicep name.
        writeInvoiceScripts(request, hBuffer, settings, db, URL, false);
        writeVisualInvoice(request, hBuffer, db, settings, URL, false);
        writeExtraInformation(request, hBuffer, settings, db, URL, "invoicep");
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings,
                "Write " + settings.getQuotationLabel()), hBuffer, rpMode);
        return;
    }

    @Override
    public String getServletInfo() {
        return "Sales_PInvoiceWriteVisual";
    }
}
