/*
 * Shows one supplier invoice and, when the request carries save2, marks a pending invoice as paid
 * by creating a payment voucher inside the same database transaction. renderPage runs the session
 * and module checks, then the optional mark-paid step, then queries the invoice by ID again and
 * builds the HTML. The mark-paid step passes request attributes to the payment voucher servlet
 * through dispatchQuietly with TransactionCommit set to false. It then reads TransactionSuccess
 * and NewPVoucherID back, updates supplier_invoice and commits. Any exception rolls the work back.
 */
package app.supplier;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.voucher.PVoucherWriteServlet;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Both the plain path and the .jsp path reach renderPage, so a form posting to either name is
 * handled here.
 */
@WebServlet(name = "Supp_SInvoiceViewDetails", urlPatterns = { "/Supp_SInvoiceViewDetails", "/Supp_SInvoiceViewDetails.jsp" })
public class SuppInvoiceViewDetailsServlet extends BaseServlet {

	/**
	 * PaymentStatus: 0 -: pending, 1 -: paid
	 */
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
		AppHelper.checkSession(request, response, session, db);
		AppHelper.checkModuleAccess(request, session, db, "534", true);
		String scriptName = AppHelper.getScriptName(request);
		StringBuilder rp = new StringBuilder();
		// rpMode stays 0 in this method and is handed to writeOutput at the end.
		int rpMode = 0;

		// Any non-empty save2 value starts the payment step; the form built below sends save2=1
		// together with the invoice ID.
		if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "save2"))) {
			try {
				AppHelper.loadSessionSettings(request, db, session);
				String finalID = AppHelper.getStringParam(request, "ID");
				Map whr = new HashMap();
				whr.put("ID", finalID);
				// The stored row supplies the PaymentStatus guard and the SupplierID, Currency,
				// BatchRefNo and Description passed to the voucher.
				ResultSetWrapper rs = db.query("SELECT " + DefaultReport.supplierInvoiceSelect(whr));
				rs.next();

				// only while the invoice is not yet paid
				if (session.isAccessAllowed(533) && rs.getInt("PaymentStatus") == 0 && session.isAccessAllowed(157)) {

					// The transaction opens before the voucher call, so the voucher's writes and
					// the invoice update commit or roll back together.
					db.beginTransaction();

					// The amount typed into the form, not the invoice's stored Amount, is what the
					// voucher pays and what PaidAmount records.
					double SupplierAmount = AppHelper.getAmountParam(request, "SupplierAmount");
					// These request attributes are the inputs the payment voucher servlet reads in
					// place of its own form fields.
					request.setAttribute("SupplierID", rs.getString("SupplierID"));
					request.setAttribute("Currency", rs.getString("Currency"));
					request.setAttribute("ReceiverType", "0");
					request.setAttribute("Amount", SupplierAmount);
					request.setAttribute("Receiver", "" + session.getSupplierLabel() + " ID:" + rs.getString("SupplierID"));
					request.setAttribute("PaymentMadeBy", "" + session.getFullName());
					request.setAttribute("PaymentApprovedBy", "" + session.getFullName());

					// For example, BatchRefNo "B12" and Description "Cleaning" give the translated
					// text followed by ":B12 Cleaning".
					request.setAttribute("Purpose", AppHelper.translateText(session, "Money paid for Service Invoice") + ":" + rs.getString("BatchRefNo")
							+ " " + rs.getString("Description") + "");

					AppHelper.logMessage(session, "calling payment voucher");

					// The capturing response keeps the voucher servlet's page output out of this
					// page's response.
					CapturingResponse capture = new CapturingResponse();
					request.setAttribute("TransactionCommit", false);
					// the payment voucher joins this transaction instead of committing on its own
					dispatchQuietly(request, capture, db, session, "/PVoucher_Write.jsp", PVoucherWriteServlet.class);

					// The voucher servlet reports its result through TransactionSuccess; a missing
					// or false value throws, and the generic catch puts the message in the footer
					// and rolls back.
					boolean transactionStatus = AppHelper.isTrueValue(request.getAttribute("TransactionSuccess"));

					if (!transactionStatus)
						throw new ConnectionException(AppHelper.translate(session, "Transfered execution for Payment Voucher failed -- "
								+ session.getFooterBuffer()));

					// Once success is reported, NewPVoucherID must be set; a null here throws
					// NullPointerException, which the generic catch also rolls back.
					String newPVoucherID = request.getAttribute("NewPVoucherID").toString();
					AppHelper.logMessage(session, "Transaction Status:" + transactionStatus);

					// With amount 250, voucher ID "17" and invoice ID "5", this builds SET
					// PaymentStatus = 1, PaidAmount = '250.0', PVoucherID = '17' WHERE ID = '5'.
					String qry = "UPDATE `supplier_invoice` SET " + "`PaymentStatus` = 1 ," // 1 marks it as paid
							+ "`PaidAmount` = '" + SupplierAmount + "'" + " ," + "`PVoucherID` = '" + sqlText(newPVoucherID) + "'" + " WHERE `ID` ='" + sqlText(finalID) + "'  ";

					db.executeUpdate(qry);

					AppHelper.commitTransaction(request, db, session);
					// commitSafely signals failure by returning false rather than throwing, so a
					// false result is turned into an exception to reach the rollback.
					boolean commitOk = db.commitSafely();

					if (!commitOk)
						throw new ConnectionException(db.getLastErrors());

					AppHelper.logActivity(request, session, db,
							"Marked Paid  " + AppHelper.translateText(session, "Service Invoice") + " " + AppHelper.translateText(session, "with") + " ID:"
									+ finalID);
					// The header message appears on the page rendered below in this same request.
					session.setHeaderBuffer("Service Invoice with id:" + finalID + " Marked Paid");

				}

				rs.refreshRows();
			}

			catch (SQLException e) {
				// A SQL failure is logged with the last query and rolled back but leaves no footer
				// message, unlike the generic catch.
				AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());
				db.rollbackSafely(getServletInfo());
			}

			catch (Exception e) {
				session.setFooterBuffer(e.getMessage());
				db.rollbackSafely(getServletInfo());
			}
		}
		// Rendering runs whether or not the payment step ran or failed, and it queries again so
		// the shown status reflects the update.
		String finalID = AppHelper.getOptionalParam(request, "ID");
		Map whr = new HashMap();
		whr.put("ID", finalID);
		ResultSetWrapper rs = db.query("SELECT " + DefaultReport.supplierInvoiceSelect(whr));
		rs.next();

		// If no row matched the ID, no table or form is built and only the titled page is written.
		if (AppHelper.isNotNullString(rs.getString("ID"))) {

			AppHelper.appendString(rp, "<table class=\"table table-condensed table-striped\">  "
					+ "   <tr><td>" + AppHelper.translate(session, "ID") + ": </td>" + "<td>" + rs.getString("ID") + "</td>" + "     </tr>" + "<tr>" + "<td>"
					+ AppHelper.translate(session, "Payment Status") + "</td>" + "<td>\n");

			// payment status icon
			if (rs.getInt("PaymentStatus") == 1)
				AppHelper.appendString(rp, "<i class=\"taskicon green fa fa-check \" title=\"Paid\"/>");
			else
				AppHelper.appendString(rp, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");

			// Dates use the session's time zone offset and date format, and the registration time
			// joins DateTime and DateTime_ with a space. Free-text fields pass through escapeHtml,
			// while the ID columns are written as they are.
			AppHelper.appendString(rp, "\t </td>     </tr>" +

					"<tr><td>" + AppHelper.translate(session, "Date") + "</td>" + "<td>"
					+ AppHelper.formatDisplayDate(session.timeZoneOffset, session.getDateFormat(), rs.getString("Date"), rs.getString("DateTime_")) + "</td>"
					+ "     </tr>" + "<tr>" + "<td>" + AppHelper.translate(session, "Payment Due Date") + "</td>" + "<td>"
					+ AppHelper.formatDisplayDate(session.timeZoneOffset, session.getDateFormat(), rs.getString("PaymentDueDate"), rs.getString("DateTime_"))
					+ "</td>" + "     </tr>" + "     <tr>" + "<td>" + session.getSupplierLabel() + ":</td>" + "<td>" + rs.getString("SupplierID") + " : "
					+ AppHelper.escapeHtml(rs.getString("SupplierName")) + "</td>" + "     </tr>" + "<tr>" + "<td>" + AppHelper.translate(session, "Registered By") + "</td>"
					+ "<td>" + rs.getString("UserID") + "::" + session.getUserFullName(rs.getInt("UserID")) + "</td>" + "     </tr>" + "<tr>" + "<td>"
					+ AppHelper.translate(session, "DateTime Registered") + "</td>" + "<td>"
					+ AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>"
					+ "     </tr>" + "<tr>" + "<td>" + AppHelper.translate(session, "Batch RefNo") + "</td>" + "<td>" + AppHelper.escapeHtml(rs.getString("BatchRefNo")) + "</td>"
					+ "     </tr>" + "<tr>" + "<td>" + AppHelper.translate(session, "Description") + "</td>" + "<td>" + AppHelper.escapeHtml(rs.getString("Description")) + "</td>"
					+ "     </tr>" + "<tr>" + "<td>" + AppHelper.translate(session, "Amount") + "</td>" + "<td>" + session.getCurrencyHtmlEntityAt(rs.getInt("Currency"))
					+ AppHelper.formatNumber(rs.getRoundedDouble("Amount"), 2) + "</td>" + "     </tr>" + "</table>");
			// after the table, the mark as paid form for those who have access

			if (session.isAccessAllowed(231) && rs.getInt("PaymentStatus") == 0 && session.isAccessAllowed(157)) {

				// The form needs right 231 and pending status, while the save branch above checks
				// 533; both also need 157.
				AppHelper.appendString(rp, "<h3 class=\"underline\">" + AppHelper.translate(session, "Mark Invoice as Paid") + "</h3>");
				// Posting this form brings back the hidden ID and save2=1, which trigger the
				// payment branch at the top of renderPage.
				AppHelper.appendString(rp, "\t<form  class=\"dataentryform form-horizontal hideonprint\"  " + "method=\"post\" "
						+ "targetcontainer=\"1\" " + "rpMode=\"4\" "
						+ " >   \t<input name=\"ID\" type=\"hidden\" value=\"" + rs.getString("ID") + "\" />" + "      " + " <input name=\"save2\" type=\"hidden\" value=\"1\" />");
				AppHelper.appendHiddenFormFields(rp, scriptName, session);

				AppHelper.appendDateField(rp, session, "Date", "", "", AppHelper.translate(session, "Date"), true);

				AppHelper.appendAmountInput(rp, session, "SupplierAmount", "0", session.getCurrencyHtmlEntity(),
						AppHelper.translate(session, "Amount Paid to " + session.getSupplierLabel() + ""),
						false,
						scriptName,
						new String[] { "id", scriptName + "Paid" });

				// Choosing Cash (0) hides the bank details block, and Bank Transfer (1) or Cheque
				// (2) shows it and scrolls it into view.
				AppHelper
						.appendFieldBlock(rp,
								session,
								AppHelper.translate(session, "Mode of payment"),
								new StringBuilder("<select  class=\"form-control\" id=\"").append(scriptName)
										.append("Mode\"  val=\"0\" name=\"Mode\" onchange=\"if(this.value==0) $('#").append(scriptName).append("BankInfo').hide(); else $('#")
										.append(scriptName).append("BankInfo').show().get(0).scrollIntoView();\" >")
										.append("<option value=\"0\" selected=\" selected\">").append(AppHelper.translate(session, "Cash")).append("</option>")
										.append("<option value=\"1\">").append(AppHelper.translate(session, "Bank Transfer")).append("</option>")
										.append("<option value=\"2\">").append(AppHelper.translate(session, "Cheque")).append("</option>")
										.append("     </select>").toString());

				// bank details, shown for non-cash modes
				AppHelper.appendString(rp, "<div id=\"" + scriptName + "BankInfo\" style=\"display:none;\">");
				AppHelper.appendPickerField(rp, session, "bankaccountpicker", "BankAccID", AppHelper.translate(session, "Source Bank Account"),
						new String[] { "id", scriptName + "BankAccID", "popupextrahint", scriptName + "j14:c1" });
				AppHelper.appendTextInputField(rp, session, "BankInfo", "", AppHelper.translate(session, "Transaction Info / Cheque No."), 100);
				AppHelper.appendString(rp, "</div>");

				AppHelper.addFieldWithOptions(rp, session, db, scriptName, AppHelper.translate(session, "Fund"), "24", "41");

				AccountingReport.writeAccountPicker(rp, session, db, scriptName, 13, 14);
				AppHelper
						.appendString(
								rp,
								"<div class='form-group'><p class='pull-right'> <input  class=\"btn btn-primary\" type=\"submit\" value=\"Mark Paid\" /></p></div></form>\t\t   \n");

			}

		}
		rs.refreshRows();

		// All output, including the header or footer messages set above, is written once here with
		// the translated page title.
		AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View Service Invoice Details"), rp, rpMode);
	}

	@Override
	public String getServletInfo() {
		// The catches in renderPage also pass this name to the error logging and rollback calls.
		return "Supp_SInvoiceViewDetails";
	}

	// Prepares text for single-quoted SQL literals: a quote becomes two quotes, a backslash
	// becomes two backslashes, and a NUL character becomes backslash-zero, so O'Brien becomes
	// O''Brien. A null input returns null, which string concatenation turns into the text null.
	private static String sqlText(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length() + 8);
		for (char c : value.toCharArray()) {
			if (c == '\\')
				sb.append("\\\\");
			else if (c == '\'')
				sb.append("''");
			else if (c == '\0')
				sb.append("\\0");
			else
				sb.append(c);
		}
		return sb.toString();
	}

}
