/*
 * Serves an HTML payroll slip for the slip ID in the request. It records the script name and
 * checks module access, builds the whole page into a buffer, then sends it as HTML that may be
 * cached for 30 minutes.
 */
package payroll;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

@WebServlet(
  name = "Fin_PayRollPrintSlip",
  urlPatterns = {"/Fin_PayRollPrintSlip", "/Fin_PayRollPrintSlip.jsp"}
)
public class PayrollSlipPrintServlet extends PayrollServletBase {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) throws IOException {
        AppHelper.setScriptName(request, response, db, settings);
        // The access check runs before any slip data is read or rendered.
        AppHelper.checkModuleAccess(request, settings, db, "506", true);
        StringBuilder sb = new StringBuilder();
        String id = AppHelper.getStringValue(request, "ID");
        AppHelper.appendString(sb, renderPayslip(db, settings, id, false));
        // Headers are set before getWriter is called and before anything is written.
        AppHelper.setHtmlContentType(response);
        AppHelper.setCache30Minutes(response);
        PrintWriter out = response.getWriter();
        AppHelper.writeBuilder(out, sb);
    }

    @Override
    public String getServletInfo() {
        // Matches the name given in the WebServlet annotation.
        return "Fin_PayRollPrintSlip";
    }
}
