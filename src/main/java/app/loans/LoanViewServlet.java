/*
 * Builds a paged list of loans in one of several forms, chosen by the integer request parameter
 * rpMode: an HTML table for 1, XML for 2, JSON for 3 and CSV for 8. Modes 4 and 5 produce no body,
 * and any other value gives a filter form. In the data modes, request filters go into a map that
 * DefaultReport.buildLoanQuery turns into SQL, wrapped by the pager's select hint and limit
 * clause. Each row is appended to one StringBuilder while a row count and two money sums build up,
 * and totals and page navigation follow the rows. Every branch ends in the single
 * AppHelper.writeOutput call with that builder.
 */
package app.loans;

import app.session.SessionSettings;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * The servlet answers on both the plain path and the .jsp path, and the name here is the same
 * string getServletInfo returns.
 */
@WebServlet(name = "Fin_LoanView", urlPatterns = { "/Fin_LoanView", "/Fin_LoanView.jsp" })
public class LoanViewServlet extends BaseServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
			SessionSettings settings) {
		// The session check runs before the module access check, so both gate every output mode,
		// including the filter form.
		AppHelper.checkSession(request, response, settings, db);
		AppHelper.checkModuleAccess(request, settings, db, "538", true);
		// The script name is only used by the default branch, for the form header and footer.
		String p = AppHelper.getScriptName(request);
		StringBuilder b = new StringBuilder();
		// The result decides both the branch taken here and how writeOutput sends the builder at
		// the end.
		int rpMode = AppHelper.getIntParam(request, "rpMode");
		switch (rpMode) {
		case 1:
		case 8:
		case 2:
		case 3:
			String schrIDsp = "";
			// Each filter follows the same pattern: the raw value is tested for non-null, then the
			// text form is read, and an absent parameter leaves an empty string; DateLoaned alone
			// is read through getDateValue with the session settings.
			String schrIDReq = AppHelper.getRequestValue(request, "ID");
			if (AppHelper.isNotNullString(schrIDReq)) {
				schrIDsp = AppHelper.getRequestText(request, "ID");
			}
			String schrStatussp = "";
			String schrStatusReq = AppHelper.getRequestValue(request, "Status");
			if (AppHelper.isNotNullString(schrStatusReq)) {
				schrStatussp = AppHelper.getRequestText(request, "Status");
			}
			String schrSourcesp = "";
			String schrSourceReq = AppHelper.getRequestValue(request, "Source");
			if (AppHelper.isNotNullString(schrSourceReq)) {
				schrSourcesp = AppHelper.getRequestText(request, "Source");
			}
			String schrRemarkssp = "";
			String schrRemarksReq = AppHelper.getRequestValue(request, "Remarks");
			if (AppHelper.isNotNullString(schrRemarksReq)) {
				schrRemarkssp = AppHelper.getRequestText(request, "Remarks");
			}
			String schrDateLoanedsd = "";
			String schrDateLoanedReq = AppHelper.getRequestValue(request, "DateLoaned");
			if (AppHelper.isNotNullString(schrDateLoanedReq)) {
				schrDateLoanedsd = AppHelper.getDateValue(request, settings, "DateLoaned");
			}

			String schrRepaymentPeriodYearssp = "";
			String schrRepaymentPeriodYearsReq = AppHelper.getRequestValue(request, "RepaymentPeriodYears");
			if (AppHelper.isNotNullString(schrRepaymentPeriodYearsReq)) {
				schrRepaymentPeriodYearssp = AppHelper.getRequestText(request, "RepaymentPeriodYears");
			}
			// Only non-blank filters become keys, so a request with no filters hands
			// buildLoanQuery an empty map; insertion order does not matter in a HashMap.
			Map<String, String> _wp = new HashMap<String, String>();
			
			if (AppHelper.isNotBlank(schrIDsp))
				_wp.put("ID", schrIDsp);
			if (AppHelper.isNotBlank(schrStatussp))
				_wp.put("Status", schrStatussp);
			if (AppHelper.isNotBlank(schrRemarkssp))
				_wp.put("Remarks", schrRemarkssp);
			if (AppHelper.isNotBlank(schrDateLoanedsd))
				_wp.put("DateLoaned", schrDateLoanedsd);
			if (AppHelper.isNotBlank(schrRepaymentPeriodYearssp))
				_wp.put("RepaymentPeriodYears", schrRepaymentPeriodYearssp);
			if (AppHelper.isNotBlank(schrSourcesp))
				_wp.put("Source", schrSourcesp);
			QueryInfo pager = AppHelper.createPager(request, settings);
			// The full sql, limit clause included, is what the page navigation builders receive
			// later, so they work from the same query as the rows.
			String sqlData = "SELECT " + pager.selectHint() + DefaultReport.buildLoanQuery(_wp);
			String sql = sqlData + " " + pager.limitClause;
			ResultSetWrapper rst = db.query(sql);
			// Because the limit clause is applied, the count and both sums cover only the rows of
			// the current page.
			int countRows = 0;
			double sumAmount = 0.00D;
			double sumInterestTotal = 0.00D;
			// Edit links in the HTML rows appear only when access code 537 is allowed for this
			// session.
			boolean editIcons = false;
			if (settings.isAccessAllowed(537))
				editIcons = true;
			if (rpMode == 1) {
				// The office location column is added only when getMultiOfficeLocation() is 1; the
				// row cells test the same condition so header and cells line up.
				AppHelper.appendOutput(b, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>" + "<tr>"
						+ "<th st=\"1\">ID</th>"
						+ "<th title=\"" + AppHelper.translate(settings, "Status") + "\" st=\"0\" >Sts</th>"
						+ (settings.getMultiOfficeLocation() == 1 ? "<th st=\"0\">" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + "</th>" : "")
						+ "<th st=\"0\">" + AppHelper.translate(settings, "Source") + "</th>"

						+ "<th st=\"3\">" + AppHelper.translate(settings, "Date of Loan") + "</th>"

						+ "<th st=\"2\">" + AppHelper.translate(settings, "Amount") + "</th>"

						+ "<th st=\"2\">" + AppHelper.translate(settings, "Interest Rate") + " %</th>"

						+ "<th st=\"2\">" + AppHelper.translate(settings, "Repayment Period Years") + "</th>"
						+ "<th st=\"2\">" + AppHelper.translate(settings, "Repayment Frequency") + "</th>"

						+ "<th st=\"2\">" + AppHelper.translate(settings, "Interest Total") + "</th>"

						+ "<th st=\"0\">" + AppHelper.translate(settings, "Remarks") + "</th>"
						+ "              " + "</tr>" + "</thead>" + "<tbody>");
			}
			if (rpMode == 2) {
				// The XML <data> element and its page navigation are opened before any row, and
				// the element is closed in the totals step after the loop.
				AppHelper.appendOutput(b, "<data>" + AppHelper.buildPageNavXml(settings, db, pager, sql));
			}
			if (rpMode == 3) {
				// The JSON object and its records array are left open here and closed after the
				// loop, where the count and sums are added.
				AppHelper.appendOutput(b, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, pager, sql) + ",\"records\":[");

			}
			if (rpMode == 8) {
				// The CSV header names twelve columns in the same order as each row written in the
				// loop; Location is always present here, unlike the HTML table.
				AppHelper.appendOutput(b, "ID,Status,Location,Source,Remarks,RepaymentPeriodYears," + "Frequency,InterestRate,Amount,InterestTotal," + "DateLoaned,Amortized");
				AppHelper.appendOutput(b, "\n");
			}
			while (rst.next()) {

				countRows++;
				// Sums add the rounded values row by row; for example rows with Amount 1000, 2500
				// and 500 leave sumAmount at 4000, shown in the totals after the loop.
				sumAmount += rst.getRoundedDouble("Amount");
				sumInterestTotal += rst.getRoundedDouble("InterestTotal");
				String frequencyDisplay = "";
				// Only the frequencies 1, 2, 4 and 12 get a translated label; any other stored
				// value leaves the field empty in every output mode.
				switch (rst.getInt("Frequency")) {
				case 1:
					frequencyDisplay = AppHelper.translate(settings, "Yearly");
					break;
				case 2:
					frequencyDisplay = AppHelper.translate(settings, "Bi-Annually");
					break;
				case 4:
					frequencyDisplay = AppHelper.translate(settings, "Quarterly");
					break;
				case 12:
					frequencyDisplay = AppHelper.translate(settings, "Monthly");
					break;
				}
				if (rpMode == 1) {
					// The pencil edit link needs both editIcons and Status 1, while any Status
					// other than 1 shows the red cross icon.
					AppHelper.appendOutput(b, "<tr>" + "<td>" + rst.getString("ID") + "<a href=\"Fin_LoanDetails.jsp?_durl=1&ID=" + rst.getString("ID")
							+ "\" title=\"" + AppHelper.translate(settings, "Details of") + " " + AppHelper.translate(settings, "Loan") + " with ID:" + rst.getString("ID")
							+ "\"><i class=\"taskicon fa fa-info-circle\"/></a>" + (editIcons == true && rst.getInt("Status") == 1
							? "<a href=\"Fin_LoanEdit.jsp?_durl=1&ID=" + rst.getString("ID") + "\" title=\"" + AppHelper.translate(settings, "Edit") + " " + AppHelper.translate(settings, "Loan") + " ID=" + rst.getString("ID")
									+ "\"><i class=\"taskicon fa fa-pencil\"/></a>"
							: "")
							+ "</td>" + "<td>" + (rst.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>"
							+ (settings.getMultiOfficeLocation() == 1 ? "<td>" + AppHelper.escapeAttribute(rst.getString("OfficeLocation")) + "</td>" : "") + "\t\t<td>" + AppHelper.escapeAttribute(rst.getString("Source"))
							+ "</td>" + "<td>" + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rst.getString("DateLoaned"), AppHelper
									.timePart(rst.getString("DateTime")))
							+ "</td>" + "<td>" + AppHelper.formatCurrencyValue(rst.getRoundedDouble("Amount"), settings.getCurrencyHtmlEntity()) + "</td>" + "<td>" + rst.getString("InterestRate")
							+ "</td>" + "<td>" + rst.getString("RepaymentPeriodYears") + "</td>" + "<td>" + frequencyDisplay + "</td>" + "<td>"
							+ AppHelper.formatCurrencyValue(rst.getRoundedDouble("InterestTotal"), settings.getCurrencyHtmlEntity()) + "</td>" + "<td>" + AppHelper.escapeAttribute(rst.getString("Remarks"))
							+ "</td>" + "</tr>");
				}
				if (rpMode == 2) {
					// SN is the running countRows, so serial numbers start at 1 on every page.
					AppHelper.appendOutput(b, "<Result SN=\"" + countRows + "\" " + "ID=\"" + rst.getString("ID") + "\" " + "Status=\"" + rst.getString("Status") + "\" " + "Location=\""
							+ AppHelper.escapeAttribute(rst.getString("OfficeLocation")) + "\" " + "Source=\"" + AppHelper.escapeAttribute(rst.getString("Source")) + "\" "
							+ "Remarks=\"" + AppHelper.escapeAttribute(rst.getString("Remarks")) + "\" " + "RepaymentPeriodYears=\"" + rst.getString("RepaymentPeriodYears") + "\" "
							+ "Frequency=\"" + frequencyDisplay + "\" " + "InterestRate=\"" + rst.getString("InterestRate") + "\" " + "Amount=\""
							+ AppHelper.formatCurrencyValue(rst.getRoundedDouble("Amount"), settings.getCurrencyHtmlEntity()) + "\" " + "InterestTotal=\""
							+ AppHelper.formatCurrencyValue(rst.getRoundedDouble("InterestTotal"), settings.getCurrencyHtmlEntity()) + "\" " + "DateLoaned=\""
							+ AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rst.getString("DateLoaned"), AppHelper
									.timePart(rst.getString("DateTime"))) + "\" "
							+ "Amortized=\"" + rst.getString("Amortized") + "\" " + "\t\t\t\t>\t" + "     </Result>\t");
				}
				if (rpMode == 3) {
					// countRows has already been incremented, so only the first record skips the
					// leading comma; three rows give {...},{...},{...}.
					AppHelper.appendOutput(b, (countRows == 1 ? "" : ",") + "{" + "\"SN\":\"" + countRows + "\" " + ",\"ID\":\"" + rst.getString("ID") + "\" " + ",\"Status\":\""
							+ rst.getString("Status") + "\" " + ",\"Location\":\"" + AppHelper.escapeJsString(rst.getString("OfficeLocation")) + "\" " + ",\"Source\":\""
							+ AppHelper.escapeJsString(rst.getString("Source")) + "\" " + ",\"Remarks\":\"" + AppHelper.escapeJsString(rst.getString("Remarks")) + "\" "
							+ ",\"RepaymentPeriodYears\":\"" + rst.getString("RepaymentPeriodYears") + "\" " + ",\"Frequency\":\"" + frequencyDisplay + "\" " + ",\"InterestRate\":\""
							+ rst.getString("InterestRate") + "\" " + ",\"Amount\":\""
							+ AppHelper.formatCurrencyValue(rst.getRoundedDouble("Amount"), settings.getCurrencyHtmlEntity()) + "\" " + ",\"InterestTotal\":\""
							+ AppHelper.formatCurrencyValue(rst.getRoundedDouble("InterestTotal"), settings.getCurrencyHtmlEntity()) + "\" " + ",\"DateLoaned\":\""
							+ AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rst.getString("DateLoaned"), AppHelper
									.timePart(rst.getString("DateTime"))) + "\" " + ",\"Amortized\":\""
							+ rst.getString("Amortized") + "\" " + "");
					AppHelper.appendOutput(b, "}");
				}
				if (rpMode == 8) {
					// Amounts here are the raw rounded doubles without the currency symbol, unlike
					// the formatted values in the other modes, while text columns go through
					// csvField.
					AppHelper.appendOutput(b, rst.getString("ID") + "," + rst.getString("Status") + "," + AppHelper.csvField(rst.getString("OfficeLocation")) + ","
							+ AppHelper.csvField(rst.getString("Source")) + "," + AppHelper.csvField(rst.getString("Remarks")) + "," + rst.getString("RepaymentPeriodYears")
							+ "," + frequencyDisplay + "," + rst.getString("InterestRate") + "," + rst.getRoundedDouble("Amount") + "," + rst.getRoundedDouble("InterestTotal")
							+ "," + AppHelper.formatDateValue(settings.timeZoneOffset, settings.getDateFormat(), rst.getString("DateLoaned"), AppHelper
									.timePart(rst.getString("DateTime")))
							+ "," + rst.getString("Amortized") + "");
					AppHelper.appendOutput(b, "\n");
				}

			} // while

			// After the loop the HTML table is closed, then the page selector, the record count
			// and the two sums are appended below it.
			if (rpMode == 1) {
				AppHelper.appendOutput(b, "</tbody></table></div>");
				AppHelper.appendOutput(b, AppHelper.pageSelectDefault(settings, db, pager, sql));
				AppHelper.appendOutput(b, AppHelper.pagerTotalsHtml(settings, pager, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.formatDecimal(countRows)));
				AppHelper.appendOutput(b, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum (Amount)"), AppHelper.formatCurrencyValue(sumAmount, settings.getCurrencyHtmlEntity())));
				AppHelper.appendOutput(b, AppHelper.totalsHtml(settings, AppHelper.translate(settings, "Sum (Interest Total)"), AppHelper.formatCurrencyValue(sumInterestTotal, settings.getCurrencyHtmlEntity())));

			}
			if (rpMode == 2) {
				// XML totals put the currency entity before formatDecimal of each sum and close
				// the <data> element opened before the loop.
				AppHelper.appendOutput(b, "<Totals Value=\"" + AppHelper.formatDecimal(countRows) + "\" Name=\"" + "Total Records" + "\"/>" + "<Totals Value=\""
						+ settings.getCurrencyHtmlEntity() + " " + AppHelper.formatDecimal(sumAmount) + "\" Name=\"" + "Sum Amount" + "\"/>"
						+ "<Totals Value=\"" + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatDecimal(sumInterestTotal) + "\" Name=\""
						+ "Sum Interest Total" + "\"/>" + "       </data>");
			}
			if (rpMode == 3) {
				// This closes the records array and the outer JSON object; recordcount is the
				// number of rows on this page.
				AppHelper.appendOutput(b, "],\"recordcount\":\"" + countRows + "\" " + ",\"Sum_Amount\":\"" + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatDecimal(sumAmount) + "\" "
						+ ",\"Sum_Interest_Total\":\"" + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatDecimal(sumInterestTotal) + "\" " + "}");
			}
			// In headless mode the CSV ends after the last data row, with no totals or page
			// navigation lines.
			if (rpMode == 8 && !settings.headlessMode) {
				AppHelper.appendOutput(b, "\nRecordCount:," + countRows + "\n" + "Sum_Amount:,\"" + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatDecimal(sumAmount) + "\"\n"
						+ "Sum_Interest_Total:,\"" + settings.getCurrencyHtmlEntity() + " " + AppHelper.formatDecimal(sumInterestTotal) + "\"\n");
				AppHelper.appendOutput(b, AppHelper.buildPageNavCsv(settings, db, pager, sql));

			}

			// The result set is closed before leaving the shared case.
			rst.close();
			break;
		// Modes 4 and 5 leave the builder empty but still reach writeOutput below.
		case 4:
		case 5:
			break;
		default:
			// Any other rpMode renders the search form, and each text field is prefilled from the
			// request the same way the data modes read it.
			AppHelper.writeReportHeader(b, settings, p);
			String idFilter = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID")) ? AppHelper.getRequestText(request, "ID") : "");
			AppHelper.appendFilterInput(b, settings, "ID", idFilter, AppHelper.translate(settings, "Loan") + "-ID");
			// The Any option has an empty value, so choosing it leaves Status blank and out of the
			// filter map; Active is preselected when the HideDisabledRecordsinViews setting is 1.
			AppHelper.appendFilterSelect(b, settings, AppHelper.translate(settings, "Status"), "<select class=\"form-control\" name=\"Status\"><option value=\"\">" + AppHelper.translate(settings, "Any") + "</option>"
					+ "    <option value=\"1\" " + (settings.getSettingInt("HideDisabledRecordsinViews") == 1 ? "selected" : "") + ">" + AppHelper.translate(settings, "Active")
					+ "</option>" + "    <option value=\"0\" >" + AppHelper.translate(settings, "Paid Off") + "</option>" + "</select>");
			AppHelper.appendDateFilter(b, settings);
			String sourceFilter = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Source")) ? AppHelper.getRequestText(request, "Source") : "");
			AppHelper.appendFilterInput(b, settings, "Source", sourceFilter, AppHelper.translate(settings, "Source"));
			String remarksFilter = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Remarks")) ? AppHelper.getRequestText(request, "Remarks") : "");
			AppHelper.appendFilterInput(b, settings, "Remarks", remarksFilter, AppHelper.translate(settings, "Remarks"));
			
			// This is the date input for DateLoaned, the same parameter the data modes read
			// through getDateValue.
			AppHelper.appendDateFilter(b, settings, "DateLoaned", "-1", "", "Date of Loan");

			// The footer gets the script name and mode 4 for the form.
			AppHelper.searchBoxFooterWithMode(b, settings, p, 4);
			break;
		}
		// Every branch, including the empty 4 and 5 cases, sends its builder here with the
		// translated page title and the original rpMode.
		AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "View Loans"), b, rpMode);

	} // renderPage

	@Override
	public String getServletInfo() {
		// Returns the same name used in the WebServlet annotation.
		return "Fin_LoanView";
	}

}
