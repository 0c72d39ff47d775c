/*
 * Registers a supplier service invoice: the default branch renders the entry form, and rpMode 4 or
 * 5 saves a submission. Saving checks the input and inserts a `supplier_invoice` row inside one
 * database transaction. It then posts a journal and dispatches to the supplier journal servlet for
 * the credit entry. If the invoice is marked paid, it also dispatches to the payment voucher
 * servlet. The returned IDs are written back onto the invoice row before commit. The servlets
 * exchange data only through request attributes: this servlet sets inputs and TransactionCommit,
 * and reads back TransactionSuccess, NewSuppJournalID and NewPVoucherID.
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

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Supp_SInvoiceWrite", urlPatterns = { "/Supp_SInvoiceWrite", "/Supp_SInvoiceWrite.jsp" })
public class SuppInvoiceWriteServlet extends BaseServlet {

	// Picks a branch from rpMode and builds all output in rp. That buffer is written once at the
	// end by writeOutput, whichever branch ran.
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
		// The session and module "533" access checks run before any parameter is read, in every
		// mode.
		AppHelper.checkSession(request, response, session, db);
		AppHelper.checkModuleAccess(request, session, db, "533", true);
		String scriptName = AppHelper.getScriptName(request);
		String focusField = "";

		StringBuilder rp = new StringBuilder();

		// Values 1 to 3 leave rp empty, 4 and 5 save, and any other value renders the form.
		int rpMode = AppHelper.getIntParam(request, "rpMode");

		switch (rpMode) {

			case 1:
			case 2:
			case 3:
				break;
			case 4:
			case 5:

				// Collects reply fragments. If any step throws, it keeps only what was appended
				// before the throw.
				StringBuilder txtResults = new StringBuilder();

				try {
					AppHelper.loadSessionSettings(request, db, session);

					// The record limit is checked before anything is written.
					AppHelper.checkRecordLimit2(db, session, "`supplier_invoice`", session.getSupplierLabel() + " Service Invoice");

					String inSupplierID = AppHelper.getStringParam(request, "SupplierID");
					double inAmountMain = AppHelper.getDoubleParam(request, "AmountMain");
					double inWHTax = AppHelper.getDoubleParam(request, "WHTax");
					int inPaymentStatus = AppHelper.getIntParam(request, "PaymentStatus");// 0 if not paid, 1 if paid
					double suppamount = AppHelper.getAmountParam(request, "SupplierAmount");// amount paid now to the supplier

					String inBatchRefNo = AppHelper.getTrimmedParam(request, "BatchRefNo");
					String inDescription = AppHelper.getTrimmedParam(request, "Description");
					int currencyID = AppHelper.getIntParam(request, "Currency");

					// Tests the raw parameter, since currencyID alone cannot show whether the
					// field was sent.
					if (AppHelper.isEmptyValue(request.getParameter("Currency")))
						throw new ConnectionException(AppHelper.translate(session, "Transaction Currency  not provided"));

					// Converts amounts for the journal. For example, amount 100, WHTax 10 and rate
					// 2 post 180 as the main amount and 20 as the tax.
					float toGCRate = AppHelper.getToGcRate(request, session, currencyID);

					String inDate = AppHelper.getDateParam(request, session, "Date");
					if (inDate.isEmpty())
						inDate = AppHelper.nowDateString();
					String inPaymentDueDate = AppHelper.getDateParam(request, session, "PaymentDueDate");
					// when already paid, the due date is the transaction date
					if (inPaymentDueDate.isEmpty() || inPaymentStatus == 1)
						inPaymentDueDate = inDate;

					if (AppHelper.isBlank(inSupplierID)) {
						throw new ConnectionException(AppHelper.translate(session, session.getSupplierLabel()) + " " + AppHelper.translate(session, "not provided"));
					}

					// Only the main amount must be positive; WHTax is not checked against it.
					if (AppHelper.isEmptyObject(inAmountMain) || inAmountMain <= 0)
						throw new ConnectionException(AppHelper.translate(session, "Amount   not provided"));

					if (AppHelper.isBlank(inDescription))
						throw new ConnectionException(AppHelper.translate(session, "Description  not provided"));

					int lastId = 0;

					// The supplier is looked up before the transaction starts, so an unknown ID
					// fails with nothing written. sqlText escapes the quoted value.
					ResultSetWrapper rsu = db
							.query(" select `ID`,`SGLAM`,`CompanyName`,`Email` from `suppliers`  where  `ID`='" + sqlText(inSupplierID)
									+ "'");

					if (!rsu.next())
						throw new ConnectionException(AppHelper.translate(session, session.getSupplierLabel()) + " " + AppHelper.translate(session, "Account not found for")
								+ " ID:" + inSupplierID);

					int supplierAccountID = rsu.getInt("SGLAM");
					rsu.getString("Email");
					String supplierName = rsu.getString("CompanyName"); // for the journal

					// The insert, both dispatched servlets and the follow-up updates all run
					// between here and the commit below.
					db.beginTransaction();

					// The ID comes from the `supplier_invoice` sequence. Both timestamp columns
					// use UTC_TIMESTAMP(), and ToGCRate is written unquoted as a number.
					String qry = "INSERT INTO `supplier_invoice` set " + "`ID`=seq_next_val('supplier_invoice')" + "," + "`Date`='" + sqlText(inDate) + "'"
							+ ",`SupplierID`='" + sqlText(inSupplierID) + "'" + ",`PaymentDueDate`='" + sqlText(inPaymentDueDate) + "'" + ",`PaymentStatus`='" + inPaymentStatus + "'"
							+ ",`BatchRefNo`='" + sqlText(inBatchRefNo) + "'" + ",`Description`='" + sqlText(inDescription) + "'" + ",`Currency`='" + currencyID + "'" + ",`Amount`='"
							+ inAmountMain + "'" + ",`WHTax`='" + inWHTax + "'" + ",`UserID`='" + session.getUserId() + "'" + ",`LocationID`='" + session.getLocationId()
							+ "'" + ",`ToGCRate`=" + toGCRate + "" + ",`DateTime`=UTC_TIMESTAMP() " + " ," + "`DateTime_`=UTC_TIMESTAMP() ";

					db.executeUpdate(qry);

					// Used in the journal text, both UPDATEs, the activity log and the reply.
					lastId = db.getLastSequenceInsertId();

					// Set only when the supplier row holds a positive SGLAM value.
					if (supplierAccountID > 0)
						request.setAttribute("DiC_51_Man", supplierAccountID);

					// post the journal for the invoice amount net of withholding tax
					AccountingReport.postJournal(request, db, session, lastId,
							51,
							(inAmountMain - inWHTax) * toGCRate,
							inWHTax * toGCRate,
							inDate,
							sqlText("Service-Invoice with ID:" + lastId + "  ref no:" + inBatchRefNo + " Name:" + supplierName));

					// These attributes are the input to the journal servlet. Amount here is the
					// net figure in transaction currency, unconverted: 100 minus 10 gives the
					// string "90.0".
					request.setAttribute("ign_pre_called_amodule", true);

					request.setAttribute("Amount", "" + (inAmountMain - inWHTax));
					request.setAttribute("Remarks", "Service Invoice :" + inBatchRefNo + " " + inDescription);
					request.setAttribute("Type", "1");// credit

					// Set to false before each dispatch; the commit is done later in this method.
					request.setAttribute("TransactionCommit", false);
					AppHelper.logMessage(session, "calling credit journal");

					// The dispatched servlet writes into capture, so its page output does not
					// reach this response.
					CapturingResponse capture = new CapturingResponse();
					dispatchQuietly(request, capture, db, session, "/Supp_JournalWrite.jsp", SupplierJournalWriteServlet.class);

					// A false or missing TransactionSuccess aborts with the footer buffer text.
					// The catch below then shows that text to the user.
					boolean transactionStatus = AppHelper.isTrueValue(request.getAttribute("TransactionSuccess"));

					if (!transactionStatus)
						throw new ConnectionException("Transfered Execution For Credit "
								+ session.getFundNoteLabel()
								+ " Failed -- "
								+ session.getFooterBuffer());

					AppHelper.logMessage(session, "Transaction Status:" + transactionStatus);

					// Read only after success. If the attribute were absent, toString would throw,
					// and the generic catch would report it.
					String newJournalID = request.getAttribute("NewSuppJournalID").toString();
					String idqry = "UPDATE `supplier_invoice` SET " + "`JournalID` = '" + sqlText(newJournalID) + "'"
							+ " WHERE `ID` =" + lastId + "  ";
					db.executeUpdate(idqry);

					// pay through a payment voucher when marked as paid
					if (inPaymentStatus == 1 && suppamount > 0 && session.isAccessAllowed(157)) {

						// This runs only when the invoice is marked paid, the paid amount is
						// positive and access 157 is allowed. It overwrites Amount with
						// suppamount, a Double and not the net invoice string. Mode, BankAccID,
						// BankInfo and Fund from the form are not read here; they stay in the same
						// request that is dispatched.
						request.setAttribute("ReceiverType", "0");
						request.setAttribute("Amount", suppamount);
						request.setAttribute("Receiver", "" + session.getSupplierLabel() + " ID:" + inSupplierID);
						request.setAttribute("PaymentMadeBy", "" + session.getFullName());
						request.setAttribute("PaymentApprovedBy", "" + session.getFullName());

						request.setAttribute("PatchSeconds", "true");

						request.setAttribute("Purpose", AppHelper.translateText(session, "Money paid for Service Invoice") + ":" + inBatchRefNo
								+ " " + inDescription + "");
						request.setAttribute("Date", AppHelper.formatDateValue(session.timeZoneOffset, inDate, ""));

						AppHelper.logMessage(session, "calling payment voucher");

						// A fresh capture, and TransactionCommit reset, keep the voucher dispatch
						// separate from the journal output.
						capture = new CapturingResponse();
						request.setAttribute("TransactionCommit", false);
						dispatchQuietly(request, capture, db, session, "/PVoucher_Write.jsp", PVoucherWriteServlet.class);

						transactionStatus = AppHelper.isTrueValue(request.getAttribute("TransactionSuccess"));

						if (!transactionStatus)
							throw new ConnectionException(AppHelper.translate(
									session,
									"Transfered execution for Payment Voucher failed -- "
									+ session.getFooterBuffer()));

						String newPVoucherID = request.getAttribute("NewPVoucherID").toString();
						AppHelper.logMessage(session, "Transaction Status:" + transactionStatus);

						// PaidAmount stores the amount entered as paid now. It can differ from the
						// invoice amount.
						db.executeUpdate(
								"UPDATE `supplier_invoice` SET " +
										"`PaidAmount` = '" + suppamount + "'" + " ," + "`PVoucherID` = '" + sqlText(newPVoucherID) + "'" + " WHERE `ID` =" + lastId
										+ "  "

						);

					}

					// If commitSafely returns false, the method throws with the database's last
					// errors, so success messages and the reply ID are skipped.
					AppHelper.commitTransaction(request, db, session);
					boolean commitOk = db.commitSafely();

					if (!commitOk)
						throw new ConnectionException(db.getLastErrors());

					// The activity log, header message and TransactionID reply are written only
					// after a successful commit.
					AppHelper.logActivity(request, session, db,
							AppHelper.translateText(session, "Registered") + " " + AppHelper.translateText(session, session.getSupplierLabel())
									+ "  Service Invoice " + AppHelper.translateText(session, "with") + " ID:" + lastId + " "
									+ AppHelper.translateText(session, "for") + " " + AppHelper.translateText(session, session.getSupplierLabel()) + ": "
									+ inSupplierID + " Amount:" + session.getCurrencyHtmlEntityAt(currencyID) + inAmountMain);
					session.setHeaderBuffer(session.getSupplierLabel() + "  Service Invoice " + AppHelper.translate(session, "with") + " ID: " + lastId + "  "
							+ AppHelper.translate(session, "Registered"));
					txtResults.append("<TransactionID val=\"" + lastId + "\" "
							+ " />");

					// Balances are appended to the same reply as the TransactionID.
					AppHelper.writeSupplierBalances(db, session, request, txtResults);
					rsu.refreshRows();
				}

				catch (SQLException e) {
					// SQL errors are logged with the last query and this servlet's info string; no
					// footer message is set on this path.
					AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());
				}

				catch (Exception e) {
					// Validation and dispatch failures reach the user through the footer buffer as
					// their exception message.
					session.setFooterBuffer(e.getMessage());
				}

				// The reply is appended whether saving succeeded or not.
				AppHelper.appendReply(rp, session, txtResults.toString());

				break;
			// Builds the form. The hidden rpMode 4 makes a submit run the save branch. Validator
			// and confirmmessage name the script functions defined further down.
			default:
				AppHelper.appendFormHeader(rp, session, scriptName, new String[] { "rpMode", "4", "validator", "pU.ps." + scriptName + ".Validate",
						"confirmmessage", "pU.ps." + scriptName + ".confirmmessage" });

				AppHelper.appendDateField(rp, session, "Date", "", "", AppHelper.translate(session, "Transaction Date"), true);
				// The popupextrahint values pair with the 51, 13 and 14 passed to
				// writeAccountPicker at the end.
				AppHelper.writePicker(rp, session, "supplierpicker", "SupplierID", AppHelper.translate(session, session.getSupplierLabel()),
						new String[] { "id", scriptName + "SupplierID", "popupextrahint", scriptName + "j51:c1," + scriptName + "j13:d1," + scriptName + "j14:d1" });

				AppHelper.appendCurrencyInput(rp, session, scriptName);
				AppHelper.appendAmountField(rp, session, scriptName);

				AppHelper.appendAmountInput(rp, session, "AmountMain", "", session.getCurrencyHtmlEntity(), AppHelper.translate(session, "Amount"),
						true,
						scriptName,
						new String[] { "id", scriptName + "Amount" }
				);

				// withholding tax field is hidden unless enabled in the settings
				AppHelper.appendString(rp, "<div style=\"" + (session.getSettingInt("WHTaxEnabled") == 0 ? "display:none;" : "") + " \" >");
				// WHTax defaults to 0, so a hidden field posts no tax.
				AppHelper.appendAmountInput(rp, session, "WHTax", "0", session.getCurrencyHtmlEntity(), AppHelper.translate(session, "WithHolding Tax"),
						false, scriptName, new String[] { "id", scriptName + "WHTax" });
				AppHelper.appendString(rp, "</div>");

				AppHelper.appendTextInputWithLength(rp, session, "BatchRefNo", "", AppHelper.translate(session, "Reference-No (Batch,Invoice)"), scriptName
						+ "BatchRefNo", 25);

				AppHelper.appendTextAreaField(rp, session, "Description", "", AppHelper.translate(session, "Description (services rendered, purpose)"),
						null, true, new String[] { "maxlength", "250", "rows", "3" });

				// The payment status select appears only with access 157. Its onchange toggles
				// every element of the AsPaymentMade class, and since one div starts visible and
				// the other hidden, the due date and the payment section swap.
				if (session.isAccessAllowed(157)) {
					AppHelper
							.appendFieldBlock(
									rp,
									session,
									AppHelper.translate(session, "Payment Status"),
									new StringBuilder(
											"<select class=\"form-control\"  val=\"0\" name=\"PaymentStatus\"   onchange=\"$('.").append(scriptName)
											.append("AsPaymentMade').toggle();\" >").append("<option value=\"0\" selected=\" selected\">")
											.append(AppHelper.translate(session, "Pending")).append("</option>").append("<option value=\"1\">")
											.append(AppHelper.translate(session, "Paid")).append("</option>").append("</select>")

											.toString());
				}

				// toggled by the payment status select
				AppHelper.appendString(rp, "<div class=\"" + scriptName + "AsPaymentMade\" >");
				AppHelper.appendDateField(rp, session, "PaymentDueDate", "", "", AppHelper.translate(session, "Payment Due Date"), true);
				AppHelper.appendString(rp, "</div>");

				// This hidden payment section holds the paid amount, mode, bank details and fund.
				// It closes after the fund field.
				AppHelper.appendString(rp, "<div class=\"" + scriptName + "AsPaymentMade\" style=\"display:none;\">");
				AppHelper.appendAmountInput(rp, session, "SupplierAmount", "0", session.getCurrencyHtmlEntity(), AppHelper.translate(session, "Amount Paid to "
						+ session.getSupplierLabel() + ""), false, scriptName, new String[] { "id", scriptName + "Paid" });

				// Mode 0 (cash) hides the bank details; modes 1 and 2 show them and scroll them
				// into view.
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
				AppHelper.appendPickerField(rp, session, "bankaccountpicker", "BankAccID", AppHelper.translate(session, "Source Bank Account"), new String[] { "id",
						scriptName + "BankAccID", "popupextrahint", scriptName + "j14:c1" });
				AppHelper.appendTextInputField(rp, session, "BankInfo", "", AppHelper.translate(session, "Transaction Info / Cheque No."), 100);
				AppHelper.appendString(rp, "</div>");

				// The "24" and "41" arguments are passed as they stand.
				AppHelper.addFieldWithOptions(rp, session, db, scriptName, AppHelper.translate(session, "Fund"), "24", "41");

				AppHelper.appendString(rp, "</div>");

				// confirmmessage builds the prompt from the currency symbol, amount, supplier ID
				// and the picker's displayed name. Validate blocks an empty supplier or an amount
				// of zero or less, matching two of the server checks.
				AppHelper
						.appendString(
								rp,
								new StringBuilder(
										"\t\t\t\t\t\t<script type=\"text/javascript\">\t  pU.ps.").append(scriptName).append(".confirmmessage=function()\n")
										.append("{\n")
										.append(" return '").append(AppHelper.translate(session, "About to execute  a")).append(" '+' ")
										.append(session.getSupplierLabel())
										.append(" Service Invoice ")
										.append(AppHelper.translate(session, "Transaction of Amount")).append(": '+getcomboattr($$('").append(scriptName)
										.append("CurrencyID'),'valuesymbol')+' '+$$$('").append(scriptName).append("Amount')").append("+'<br/> ")
										.append(AppHelper.translate(session, "for"))
										.append(" ").append(session.getSupplierLabel()).append(":<br/> ID: '")
										.append("+$$$('").append(scriptName).append("SupplierID')+'<br/>'")
										.append("+$('#").append(scriptName).append("SupplierID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/> ")
										.append(AppHelper.translate(session, "SHOULD I CONTINUE")).append("?'")
										.append(";").append("};\n")
										.append("\t  pU.ps.").append(scriptName).append(".Validate=function()\n")
										.append("{\n")
										.append("if ($$$('").append(scriptName).append("SupplierID')==\"\" ) {alert('")
										.append(AppHelper.translate(session, "select a registered")).append(" ")
										.append(session.getSupplierLabel())
										.append("');return false;}\n")
										.append("if($$$('").append(scriptName).append("Amount')<=0) {alert('")
										.append(AppHelper.translate(session, "Amount cannot be 0")).append("'); return false;}\n")
										.append(" return true;").append("};\n").append("</script>").toString());

				// Writes the account picker for 51, 13 and 14, the same numbers used in the
				// pickers' hints.
				AccountingReport.writeAccountPicker(rp, session, db, scriptName, 51, 13, 14);

				AppHelper.writeFormFooter(rp, session, scriptName);

				break;

		}

		// Runs for every mode, so modes 1 to 3 still produce a page with an empty body.
		AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Register " + session.getSupplierLabel() + "'s Service Invoice"), rp, rpMode);
	}

	// Also used as the servlet name when SQL errors are logged.
	@Override
	public String getServletInfo() {
		return "Servlet/Page Supp_SInvoiceWrite";
	}

	// Escapes text for single-quoted SQL literals by doubling backslashes and single quotes and
	// writing NUL as \0. For example, O'Brien becomes O''Brien. Null returns null, which string
	// concatenation turns into the word null.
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
