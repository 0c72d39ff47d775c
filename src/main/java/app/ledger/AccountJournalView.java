/*
 * Lists journal entries with their account lines; the rpMode request parameter picks the output.
 * Without a matching mode a search form is built, and that form submits its criteria back to this
 * page. Mode 1 renders a paged HTML table, and mode 2 an XML data block with page navigation and a
 * record count. The search criteria are collected into a string map that
 * DefaultReport.buildAccountJournalQuery turns into the query body, which the pager then wraps
 * with its select hint and limit clause. In HTML mode a second query fetches the debit and credit
 * lines of each listed journal.
 */
package app.ledger;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Account_Journal_View", urlPatterns = { "/Account_Journal_View", "/Account_Journal_View.jsp" })
public class AccountJournalView extends AccountingReport {

	// Module code 514 guards the page. Every branch ends in the same writeOutput call, which
	// receives the buffer together with rpmode.
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {

		// 1. Session verification
		AppHelper.checkSession(request, response, session, db);

		// 2. Module verify
		AppHelper.checkModuleAccess(request, session, db, "514", true);
		String scriptName = AppHelper.getScriptName(request);
		StringBuilder apagebuffer = new StringBuilder();

		// Any value not matched by a case below selects the search form.
		int rpmode = AppHelper.getIntParam(request, "rpMode");

		switch (rpmode) {
			default: {
				/* Searching Mode then input criteria for searching journals */
				AppHelper.searchBox(apagebuffer, session, scriptName);
				AppHelper.appendEmptyDateRange(apagebuffer, session);
				// The DateObject radio buttons choose which column the date range applies to, with
				// ValueDate checked by default.
				AppHelper.appendCategoryPickerWithValue(apagebuffer, session, (AppHelper.translate(session, "Date") + " " + AppHelper.translate(session, "parameter") + " " + AppHelper.translate(session, "to") + " " + AppHelper
						.translate(session, "use")), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"ValueDate\"  checked    />"
								+ AppHelper.translate(session, "Value") + " "
								+ AppHelper.translate(session, "Date")
								+ "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeEntry\"  />"
								+ AppHelper.translate(session, "Date") + " "
								+ AppHelper.translate(session, "Written") + " \n");
				AppHelper.appendTextField(apagebuffer, session, "ID", AppHelper.translate(session, "Journal ID"));
				AppHelper.appendTextField(apagebuffer, session, "Description", AppHelper.translate(session, "Description"));

				// An empty option value adds no JournalType filter below. The mapped types are
				// escaped because they come from table data.
				AppHelper.writeLabeledFormGroupStart(apagebuffer, session, AppHelper.translate(session, "Post Type"));
				AppHelper.appendString(apagebuffer, "<select class=\"form-control\"  name=\"JournalType\" >");
				AppHelper.appendString(apagebuffer, "<option value=\"\">" + AppHelper.translate(session, "Any")
						+ "</option>");
				AppHelper.appendString(apagebuffer, "<option value=\"0\">" + AppHelper.translate(session, "Direct/Manual Entry")
						+ "</option>");
				ResultSetWrapper rst = db.query("SELECT * FROM `account_mapping` order by `JournalType`  asc");
				while (rst.next()) {
					AppHelper.appendString(apagebuffer, ("<option value=\"" + escapeHtml(rst.getString("JournalType")) + "\">")
							+ (escapeHtml(rst.getString("TypeDescription")) + "</option>"));
				}
				rst.refreshRows();
				AppHelper.appendString(apagebuffer, "</select>");
				AppHelper.writeFormGroupEnd(apagebuffer, session);
				AppHelper.searchBoxWithMode(apagebuffer, session, scriptName, 0);
			}
				break;
			case 1:
			case 2:
			case 3: {

				Object filterMap = null;
				String startDate = AppHelper.startDate(request, session);
				String endDate = AppHelper.stopDate(request, session);
				String querytail = "";
				String gorderby = "";
				String gwhere = "";
				// ValueDate is used when no DateObject is sent. A DateObject of -1 instead clears
				// both date bounds, so no date filter is added.
				String dateobject = "ValueDate";
				if (AppHelper.isNotBlank(
						AppHelper.getRequestValue(request, "DateObject")))
					dateobject = AppHelper.getParamText(request, "DateObject");

				// Reset all as we have no date!
				if (dateobject.equalsIgnoreCase("-1")) {
					startDate = "";
					endDate = "";
				}

				// Each text criterion defaults to an empty string and enters the filter map only
				// when it is not blank, so an empty field does not restrict the query.
				String sid = AppHelper.isNotNullString(
						AppHelper.getRequestValue(request, "ID")) ? AppHelper.getParamText(request, "ID") : "";
				String sjournaltype = AppHelper.isNotNullString(
						AppHelper.getRequestValue(request, "JournalType")) ? AppHelper.getParamText(request, "JournalType")
								: "";
				String sdescription = AppHelper.isNotNullString(
						AppHelper.getRequestValue(request, "Description"))
								? AppHelper.getParamText(request, "Description")
								: "";

				Map<String, String> filter = new HashMap<String, String>();

				if (AppHelper.isNotBlank(sid))
					filter.put("ID", sid);
				if (AppHelper.isNotBlank(sjournaltype))
					filter.put("JournalType", sjournaltype);
				if (AppHelper.isNotBlank(sdescription))
					filter.put("Description", sdescription);

				if (AppHelper.isNotBlank(startDate))
					filter.put("startDate", startDate);
				if (AppHelper.isNotBlank(endDate))
					filter.put("stopDate", endDate);
				if (AppHelper.isNotBlank(dateobject))
					filter.put("DateObject", dateobject);
				// orderby is set on every search, whatever criteria were given.
				filter.put("orderby", "1");

				QueryInfo qryInfo = AppHelper.createPager(request, session);

				// The pager's select hint goes right after SELECT and its limit clause after the
				// built query. The same sql string is also passed to the navigation helpers in
				// both output modes.
				String query = "SELECT " + qryInfo.selectHint() + DefaultReport.buildAccountJournalQuery(filter);
				String sql = query + " " + qryInfo.limitClause;
				ResultSetWrapper rst = db.query(sql);
				int counter = 0;
				int altRow = 0;
				if (rpmode == 1) {
					AppHelper.appendString(apagebuffer, ("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter1 "
							+ "table table-condensed table-striped table-hover\" >"
							+ "<thead><tr><th st=\"1\">" + AppHelper.translate(session, "Ref No.") + "</th>"

							+ "<th st=\"3\">" + AppHelper.translate(session, "Date")
							+ "</th>"
							+ "<th st=\"4\">"
							+ AppHelper.translate(session, "Date/Time Entered") + "</th>"
							+ "<th st=\"0\">" + AppHelper.translate(session, "Description") + "</th>"
							+ "<th st=\"2\">" + AppHelper.translate(session, "Debit") + "</th>"
							+ "<th st=\"2\">" + AppHelper.translate(session, "Credit") + "</th>"
							+ "</tr></thead>"
							+ "<tbody>"));
				}

				if (rpmode == 2) {
					// In XML mode the output opens with a data element holding the navigation XML;
					// a Totals element and the closing tag follow after the loop.
					AppHelper.appendString(apagebuffer, "<data>" + AppHelper.buildPageNavXml(session, db, qryInfo, sql));
				}

				// 516 is the code the cancellation page itself checks, so the cancel link appears
				// only for users allowed to use that page, and only on journals whose SourceID is
				// 0.
				boolean delallowed = session.isAccessAllowed(516);
				while (rst.next()) {
					if (altRow == 1) {
						altRow = 0;
					} else {
						altRow = 1;
					}
					// counter counts only the rows returned by the limited query for this page,
					// and this is the figure the totals report.
					counter += 1;

					if (rpmode == 1) {
						// The journal row itself leaves Debit and Credit empty; its amounts appear
						// on the child rows drawn below it.
						AppHelper.appendString(apagebuffer, "<tr>" + ("<td>" + rst.getString("ID")
								+ (delallowed && rst.getInt("SourceID") == 0
										? "<a href=\"Account_Journal_Del.jsp?_durl=1&ID=" + rst.getString("ID") + "\" "
												+ "title=\"" + AppHelper.translate(session, "Cancel/Revert Journal Entries")
												+ " with ID:" + rst.getString("ID") + "\">"
												+ "<i class=\"taskicon red fa fa-times\"/></a>"
										: "")
								+ "</td>")
								+ ("<td>" + AppHelper.formatDateValid(session.timeZoneOffset, session.getDateFormat(), rst.getString("ValueDAte")) + "</td>")
								+ ("<td>" + AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), rst.getString("DateTimeEntry"))
										+ "</td>\t\t\t\n")
								+ ("<td class='link' onclick='pU.gueselinkpop($(this).text())' >" + escapeHtml(rst.getString("Description"))
										+ "</td>")
								+ "<td></td>"
								+ "<td></td>"
								+ "</tr>");

						// draw child entries
						String childsql = ("select `account_entries`.* ,`accounts`.`Code` ,`accounts`.`Name`  ,`accounts`.`AccountType`  FROM `account_entries`,`accounts` WHERE `account_entries`.`JournalID`=" + rst
								.getString("ID") + " and `account_entries`.`AccountID`=`accounts`.`ID`")
								+ " order by `CType` asc";
						// This runs one extra query per journal on the page. Lines are sorted by
						// CType ascending, so debits (CType 0) come before credits (CType 1).
						ResultSetWrapper rst2 = db.query(childsql);

						while (rst2.next()) {

							// Three empty cells align the account under the Description column.
							// Debits get the in40 class and all other lines in60, and each amount
							// fills only its own column.
							AppHelper.appendString(apagebuffer, "<tr>"
									+ ("<td></td><td></td><td></td><td class='" + (rst2.getInt("CType") == 0 ? "in40" : "in60")
											+ "'>" + escapeHtml(rst2.getString("Name")) + " - " + escapeHtml(rst2.getString("Code"))
											+ "</td>")
									+ ("<td>" + (rst2.getInt("CType") == 0 ? AppHelper.formatCurrencyValue(rst2.getRoundedDouble("Amount"), session.getCurrencyHtmlEntity()) : "")
											+ "</td>")
									+ ("<td>" + (rst2.getInt("CType") == 1 ? AppHelper.formatCurrencyValue(rst2.getRoundedDouble("Amount"), session.getCurrencyHtmlEntity()) : "")
											+ "</td>")
									+ ("</tr>"));
						}
						rst2.refreshRows();
					}
				}
				if (rpmode == 1) {
					AppHelper.appendString(apagebuffer, "</tbody></table></div>");
					// The page selector and the record totals follow the table only in HTML mode.
					AppHelper.appendString(apagebuffer, AppHelper.pageSelectDefault(session, db, qryInfo, sql));
					AppHelper.appendString(apagebuffer, AppHelper.pagerTotalsHtml(session, qryInfo, AppHelper.translate(session, "Total") + " "
							+ AppHelper.translate(session, "Records"),
							AppHelper.formatCount(counter)));
				}

				if (rpmode == 2) {
					// The closing Totals element reports the same per-page counter and ends the
					// data block opened before the loop.
					AppHelper.appendString(apagebuffer, ("<Totals TotalRecords=\"" + AppHelper.formatCount(counter) + "\"/>") + "</data>");
				}
				rst.refreshRows();
			}
				break;

			case 4:
			case 5: {

			}
				break;
		}

		AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View") + " "
				+ AppHelper.translate(session, "Journal Entries"), apagebuffer, rpmode);

	}

	// Uses the same entity mapping as the cancellation page. Each input character is handled once,
	// so an existing entity such as &lt; becomes &amp;lt; rather than staying intact. Null input
	// returns null, which concatenation in the callers prints as null.
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// The returned name identifies this servlet.
	@Override
	public String getServletInfo() {
		return "Account_Journal_View";
	}

}
