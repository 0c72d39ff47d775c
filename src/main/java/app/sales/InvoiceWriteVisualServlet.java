/*
 * Renders the page for writing an invoice, using the page-writing methods inherited from
 * SalesInvoiceVisualWriter. After the session check and the module "12" access check, a failed
 * daily balance check stops rendering. Otherwise the scripts, the invoice form and the extra
 * information are written into one buffer, in page order, and output.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.balance.BalanceCheck;
import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;

/**
 * Servlet implementation class InvoiceWriteVisualServlet
 */
@WebServlet(name = "Sales_InvoiceWriteVisual", urlPatterns = { "/Sales_InvoiceWriteVisual",
		"/Sales_InvoiceWriteVisual.jsp" })
public class InvoiceWriteVisualServlet extends SalesInvoiceVisualWriter {

	@Override
	public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnector db,
			final SessionSettings settings) {
		AppHelper.checkSession(request, response, settings, db);
		AppHelper.checkModuleAccess(request, settings, db, "12", true);
		final String baseUrl = AppHelper.getScriptName(request);

		String message = "";

		final StringBuilder headerBuffer = new StringBuilder();
		final int rpMode = AppHelper.getIntParam(request, "rpMode");
		// On failure, only the footer gets the SpecialException setting text, and the method
		// returns without calling writeOutput.
		if (!BalanceCheck.checkDailyBalance(request, headerBuffer, db, settings)) {
			settings.setFooterBuffer(settings.getSettingString("SpecialException"));
			return;
		}
		// The true flags passed here and on the next line, and the "invoice" argument below, are
		// handed unchanged to the inherited writers.
		this.writeInvoiceScripts(request, headerBuffer, settings, db, baseUrl, true);
		this.writeVisualInvoice(request, headerBuffer, db, settings, baseUrl, true);
		this.writeExtraInformation(request, headerBuffer, settings, db, baseUrl, "invoice");

		AppHelper.writeOutput(request, response, db, settings,
				AppHelper.translate(settings, "Write " + settings.getInvoiceLabel()), headerBuffer, rpMode);
	}

	/**
	 * @see Servlet#getServletInfo()
	 */
	public String getServletInfo() {
		return "Sales_InvoiceWriteVisual";
	}

}
