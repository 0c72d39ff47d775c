/*
 * Renders the supplier journal page, with the rpMode request parameter choosing what is written.
 * Modes 1, 2, 3 and 8 run the journal query and write its rows as an HTML table, XML elements, a
 * JSON object or CSV lines. Modes 4 and 5 write nothing, and any other value writes the filter
 * form. For the query modes, request parameters become a filter map for
 * DefaultReport.supplierJournalSql, QueryInfo adds paging, and amounts are summed per currency
 * while the rows are read. Totals and page navigation follow the rows. Every branch ends in the
 * one writeOutput call, which sends the shared StringBuilder.
 */
package app.supplier;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CurrencyTotals;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Supp_JournalView", urlPatterns = {"/Supp_JournalView", "/Supp_JournalView.jsp"})
public class JournalViewServlet extends BaseServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector d, SessionSettings settings) {
	// The session check comes first and the module "110" access check second; both run before any
	// parameter is read or query is built.
	AppHelper.checkSession(request, response, settings, d);

		AppHelper.checkModuleAccess(request, settings, d, "110", true);

		String scriptName = AppHelper.getScriptName(request);
		String o = "";

		StringBuilder sb = new StringBuilder();
		// One value drives both the switch below and the per-format blocks inside the query
		// branch; it is also passed to writeOutput at the end.
		int rpMode = AppHelper.getRpMode(request, "rpMode");

		switch (rpMode) {

			case 1:
			case 2:
			case 3:
			case 8:

				// Dates and location come from the request together with the session settings;
				// blank results add no filter below.
				String startDate = AppHelper.startDate(request, settings);
				String stopDate = AppHelper.stopDate(request, settings);
				String whereLoc = AppHelper.locationFilter(request, settings, d);
				int currencyFormatOption = AppHelper.getCurrencyOption(request);

				String LastSavedID = "";
				String LastSavedPlanID = "";
				String LastSavedStaffNo = "";
				String LastCollectionDate = "";
				String LastType = "";
				String LastRemarks = "";
				String lastBranch = "";

				// Each filter parameter is read the same way: when the raw parameter is missing
				// the value becomes "", and the isNotBlank checks below then leave it out of the
				// filter map.
				String ID = AppHelper.isPresent(AppHelper.getRawParam(request, "ID"))
						? AppHelper.getStringParam(request, "ID")
						: "";

				String SupplierID = AppHelper.isPresent(AppHelper.getRawParam(request, "SupplierID"))
						? AppHelper.getStringParam(request, "SupplierID")
						: "";

				String Currency = AppHelper.isPresent(AppHelper.getRawParam(request, "Currency"))
						? AppHelper.getStringParam(request, "Currency")
						: "";

				String Amount = AppHelper.isPresent(AppHelper.getRawParam(request, "Amount"))
						? AppHelper.getStringParam(request, "Amount")
						: "";

				String Remarks = AppHelper.isPresent(AppHelper.getRawParam(request, "Remarks"))
						? AppHelper.getStringParam(request, "Remarks")
						: "";

				String Type = AppHelper.isPresent(AppHelper.getRawParam(request, "Type"))
						? AppHelper.getStringParam(request, "Type")
						: "";

				String Issuedby = AppHelper.isPresent(AppHelper.getRawParam(request, "Issuedby"))
						? AppHelper.getStringParam(request, "Issuedby")
						: "";

				// Generate SQL from request params
				Map<String, String> filters = new HashMap<>();

				// A key is added only for a non-blank value, so fields left empty on the form do
				// not narrow the query.
				if (AppHelper.isNotBlank(ID)) {
					filters.put("ID", ID);
				}

				if (AppHelper.isNotBlank(SupplierID)) {
					filters.put("SupplierID", SupplierID);
				}

				if (AppHelper.isNotBlank(whereLoc)) {
					// A comma marks a list of locations. For example, "3,5" is stored as
					// LocationIDs = "3,5", while "3" is stored as LocationID = "3".
					if (whereLoc.contains(",")) {
						filters.put("LocationIDs", whereLoc);
					} else {
						filters.put("LocationID", whereLoc);
					}
				}
				// Runs after the location-filter step: a comma-separated location choice stands when
				// all its locations are allowed, else the session's allowed list takes "LocationIDs". A
				// single "LocationID" choice stays in the map alongside it.
				if (AppHelper.isNotBlank(settings.allowedLocations) && !(filters.containsKey("LocationIDs") && AppHelper.allInCsv(whereLoc, settings.allowedLocations))) {
					filters.put("LocationIDs", settings.allowedLocations);
				}

				if (AppHelper.isNotBlank(Amount)) {
					filters.put("Amount", Amount);
				}

				if (AppHelper.isNotBlank(Issuedby)) {
					filters.put("Issuedby", Issuedby);
				}

				if (AppHelper.isNotBlank(Type)) {
					filters.put("Type", Type);
				}

				if (AppHelper.isNotBlank(Remarks)) {
					filters.put("Remarks", Remarks);
				}

				if (AppHelper.isNotBlank(Currency)) {
					filters.put("Currency", Currency);
				}

				if (AppHelper.isNotBlank(startDate)) {
					filters.put("startDate", startDate);
				}

				if (AppHelper.isNotBlank(stopDate)) {
					filters.put("stopDate", stopDate);
				}

				int LastUpdate = AppHelper.getIntParamValue(request, "LastUpdate");
				// Only a positive value is used; zero, a negative value or a parameter that reads
				// as 0 adds no LastUpdate filter.
				if (LastUpdate > 0) {
					filters.put("LastUpdate", LastUpdate + "");
				}

				/*Page Navigation Extended*/
				QueryInfo q = AppHelper.createPager(request, settings);

				// The pager's select hint goes directly after "SELECT", and its limit clause is
				// appended at the very end so it applies to the whole journal query. The same sql
				// and q are passed later to the page-navigation helpers.
				String sql = "SELECT " + q.selectHint() + DefaultReport.supplierJournalSql(settings.getSettingOrZero("JournalRevertionLimit"), filters);
				sql += " " + q.limitClause;

				// Run the query
				ResultSetWrapper cs = d.query(sql);

				// Markup for web page
				int i = 0;
				boolean whiteSmoke = false;
				boolean canRevert = false;

				// Permission 202 is looked up once; it is the first condition for showing the
				// cancel link on each row.
				boolean allowEditFlag = settings.isAccessAllowed(202);

				// The location header column is added only when getMultiOfficeLocation() is 1; the
				// row loop uses the same test for its location cell, so header and cells stay
				// aligned.
				if (rpMode == 1) {
					AppHelper.appendString(sb,"<div  class=\"scrolldiv table-responsive\">");
					AppHelper.appendString(sb,"<table class=\"advtablesorter table table-condensed table-striped table-hover\" >");
					sb.append("<thead><tr>")
					.append("<th class=\"notaggregateable\" st=\"1\">ID</th>")
							.append("<th class=\"aggdate\" st=\"4\">").append(AppHelper.translate(settings,"Date/Time")).append("</th>");

					sb.append("<th st=\"2\">").append(AppHelper.translate(settings,settings.getSupplierLabel())).append("</th>");

					sb.append("<th class=\"aggdate\" st=\"4\">").append(AppHelper.translate(settings,"Date")).append("</th>")
							.append("<th st=\"1\">").append(AppHelper.translate(settings,"Type")).append("</th>")
							.append("<th class=\"aggregateable\" st=\"2\">").append(AppHelper.translate(settings,"Amount")).append("</th>")
							.append("<th st=\"0\">").append(AppHelper.translate(settings,"Remarks")).append("</th>  ")
							.append("<th st=\"5\">").append(AppHelper.translate(settings,"Issued by")).append("</th>  ")
							.append("    ")
							.append(settings.getMultiOfficeLocation() == 1 ? (
									"<th  st=\"1\" >" + AppHelper.translate(settings,settings.getOfficeLocationLabel()) + "</th> "
							) : "").append("</tr>").append("</thead>").append("<tbody>");
				}

				if (rpMode == 2) {
					// Opens the <data> element together with page navigation; it is closed only
					// after the totals, near the end of this branch.
					AppHelper.appendString(sb,"<data>" + AppHelper.buildPageNavXml(settings,d, q, sql));
				}

				if (rpMode == 3) {
					// Opens the JSON object and its "records" array. The array is closed by the
					// record-count line after the loop, and the object by the final "}".
					AppHelper.appendString(sb,"{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings,d, q, sql) + ",\"records\":[");
				}

				if (rpMode == 8) {
					// The CSV column order here must match the order of values written for each
					// row in mode 8.
					AppHelper.appendString(sb,"ID,Date,DateTime,SupplierID,SupplierName,Type,Currency,Amount,Remarks,Issuedby,IssuedbyStaffName,LocationID,LocationName");
					AppHelper.appendString(sb,"\n");
				}

				// Amount totals per currency
				Map<Integer, CurrencyTotals> currencyTotals = new HashMap<>();

				while (cs.next()) {

					if (whiteSmoke) {
						whiteSmoke = false;
					} else {
						whiteSmoke = true;
					}

					canRevert = false;
					// i counts the rows read so far, starting at 1. It supplies the SN values, the
					// comma rule in JSON and the record counts after the loop.
					i++;

					// A cancel link needs permission 202 and Editable = 1 on the row, plus either
					// the row's LocationID equal to the session location or user id 1. For
					// example, a user at location 3 gets no link for an editable row at location
					// 4.
					canRevert = allowEditFlag && (cs.getInt("LocationID") == settings.getLocationId() || settings.getUserId() == 1)
							&& cs.getInt("Editable") == 1;

					float rate = 1;
					int currency = 0;

					// With option 1, each amount is multiplied by the row's ToGCRate and currency
					// stays 0, so all rows add into one total under key 0. Otherwise the rate
					// stays 1 and the row's own currency is the key. For example, rows in
					// currencies 1 and 2 give two totals by default but one total under option 1.
					switch (currencyFormatOption) {

						case 1:
							rate = cs.getRoundedFloat("ToGCRate");
							break;

						default:

							currency = cs.getInt("Currency");
					}

					// Get-or-create keeps one CurrencyTotals per currency key for the whole result
					// set.
					CurrencyTotals ct = currencyTotals.get(currency);
					if (ct == null) {
						ct = new CurrencyTotals(currency);
						currencyTotals.put(currency, ct);
					}

					// The amount is added to slot 2; the totals output after the loop reads the
					// same slot with getTotal(2).
					ct.add(2, cs.getRoundedDouble("Amount") * rate);

					if (rpMode == 1) {
						// The first cell always shows the ID and a print link, and adds the cancel
						// link only when canRevert holds.
						sb.append("<tr>")
						.append("<td>").append(cs.getString("ID"))
                                .append("              \t <a onclick=\"loadPrintPop('Supp_JournalPrinter.jsp?_durl=1&ID=").append(cs.getString("ID")).append("','Print ").append(settings.getFundNoteLabel()).append(" with ID:").append(cs.getString("ID")).append("')\" ").append("title=\"Print ").append(settings.getFundNoteLabel()).append(" with ID:").append(cs.getString("ID")).append("\">").append("<i class=\"taskicon fa fa-print\"  />").append("</a>")

								.append(canRevert ? (
										"                     <a href=\"Supp_TransRevert6.jsp?t=1&ID=" + cs
												.getString("ID") + "\" title=\"Cancel this " + settings
												.getFundNoteLabel() + "\">" +
												"                      <i class=\"taskicon red fa fa-times \"  />" +
												"                     </a>"
								) : (
										""
								)).append("</td>")
								.append("\t\t<td>").append(AppHelper.formatDateTime(settings.timeZoneOffset,settings.getDateFormat(),

										cs.getString("DateTime") + " " + cs.getString("DateTime_")
								)).append("</td>");

						sb.append("<td>").append("<a  href=\"Supp_Details.jsp?_durl=1&ID=").append(cs.getString("SupplierID")).append("\" title=\"Details of ").append(settings.getSupplierLabel())
								.append(" with ID:").append(cs.getString("SupplierID")).append("\">").append("")
								.append(cs.getString("SupplierID"))
								.append(" : ").append(AppHelper.escapeAttribute(cs.getString("SupplierName"))).append("</a>")
								.append("</td>");

						sb.append("<td>").append(AppHelper.formatDate(settings.timeZoneOffset,settings.getDateFormat(),
								cs.getString("Date"), cs.getString("DateTime_")

						)).append("</td>")
								.append("<td>").append((cs.getInt("Type") == 0 ? "DEBIT" : "CREDIT")).append("</td>")
								.append("\t\t<td>").append(AppHelper.formatMoney(cs.getRoundedDouble("Amount") * rate, settings.getCurrencyHtmlEntityAt(currency))).append("</td>")

								.append("<td>").append(AppHelper.escapeAttribute(cs.getString("Remarks"))).append("</td>")

								.append("<td>").append(cs.getString("Issuedby")).append(" : ").append(
										AppHelper.escapeAttribute(settings.getUserFirstName(cs.getInt("Issuedby")))
								).append("</td>")
								.append(settings.getMultiOfficeLocation() == 1 ? (
										"<td>" + cs.getString("LocationID") + " : " + AppHelper.escapeAttribute(cs
												.getString("OfficeLocation")) + "</td>"
								) : "")

								.append("</tr>");
					}

					if (rpMode == 2) {
						// SN is the running count i, so it starts at 1 for the first row of the
						// current result.
						sb.append("<Result SN=\"" + i + "\" ")
						.append("ID=\"").append(cs.getString("ID")).append("\" ")
								.append("Date=\"").append(AppHelper.formatDate(settings.timeZoneOffset,settings.getDateFormat(), cs.getString("Date"), cs.getString("DateTime_"))).append("\" ")
								.append("DateTime=\"").append(AppHelper.formatDateTime(settings.timeZoneOffset,settings.getDateFormat(),
										cs.getString("DateTime") + " " + cs.getString("DateTime_")
								)).append("\" ")
								.append("SupplierID=\"").append(cs.getString("SupplierID")).append("\" ")
								.append("SupplierName=\"").append(AppHelper.escapeAttribute(cs.getString("SupplierName"))).append("\" ")
								.append("Type=\"").append((
										cs.getInt("Type") == 0 ? "DEBIT" : "CREDIT"
								)).append("\" ")
								.append("Currency=\"").append(settings.getCurrencyHtmlEntityAt(currency)).append("\" ")
								.append("Amount=\"").append(AppHelper.formatAmountDecimals(cs.getRoundedDouble("Amount") * rate, 2)).append("\" ")
								.append("Remarks=\"").append(AppHelper.escapeAttribute(cs.getString("Remarks"))).append("\" ")
								.append("Issuedby=\"").append(cs.getString("Issuedby")).append("\" ")
								.append("IssuedbyStaffName=\"").append(
										AppHelper.escapeAttribute(settings.getUserFirstName(cs.
												getInt("Issuedby")))
								).append("\" ")

								.append("LocationID=\"").append(cs.getString("LocationID")).append("\" ")
								.append("LocationName=\"").append(AppHelper.escapeAttribute(cs.getString("OfficeLocation"))).append("\" ")

								.append("/>\t");
					}

					if (rpMode == 3) {
						// Every object except the first (i == 1) is preceded by a comma, so the
						// records array stays valid JSON.
						sb.append((i == 1 ? "" : ",") + "{")
						.append("\"SN\":\"").append(i).append("\" ")
						.append(",\"ID\":\"").append(cs.getString("ID")).append("\" ")
								.append(",\"Date\":\"").append(AppHelper.formatDate(settings.timeZoneOffset,settings.getDateFormat(), cs.getString("Date"), cs.getString("DateTime_"))).append("\" ")
								.append(",\"DateTime\":\"").append(AppHelper.formatDateTime(settings.timeZoneOffset,settings.getDateFormat(),
										cs.getString("DateTime") + " " + cs.getString("DateTime_")
								)).append("\" ")
								.append(",\"SupplierID\":\"").append(cs.getString("SupplierID")).append("\" ")
								.append(",\"SupplierName\":\"").append(AppHelper.escapeJson(cs.getString("SupplierName"))).append("\" ")
								.append(",\"Type\":\"").append((
										cs.getInt("Type") == 0 ? "DEBIT" : "CREDIT"
								)).append("\" ")
								.append(",\"Currency\":\"").append(settings.getCurrencyHtmlEntityAt(currency)).append("\" ")
								.append(",\"Amount\":\"").append(AppHelper.formatAmountDecimals(cs.getRoundedDouble("Amount") * rate, 2)).append("\" ")
								.append(",\"Remarks\":\"").append(AppHelper.escapeJson(cs.getString("Remarks"))).append("\" ")
								.append(",\"Issuedby\":\"").append(cs.getString("Issuedby")).append("\" ")
								.append(",\"IssuedbyStaffName\":\"").append(AppHelper.escapeJson(settings.
										getUserFirstName(cs.getInt("Issuedby")))).append("\" ")

								.append(",\"LocationID\":\"").append(cs.getString("LocationID")).append("\" ")
								.append(",\"LocationName\":\"").append(AppHelper.escapeJson(cs.getString("OfficeLocation"))).append("\" ");

						AppHelper.appendString(sb,"}");
					}

					if (rpMode == 8) {
						// The amount is written as the raw product of Amount and rate, without
						// formatMoney, while the name, remark and location text pass through
						// escapeCsv.
						AppHelper.appendString(sb,(
								 cs.getString("ID") + "," + AppHelper.formatDate(settings.timeZoneOffset,settings.getDateFormat(),
										cs.getString("Date"), cs.getString("DateTime_")
								)
						) + "," + AppHelper.formatDateTime(settings.timeZoneOffset,settings.getDateFormat(),
								cs.getString("DateTime") + " " + cs.getString("DateTime_")
						) + ","
										  + cs.getString("SupplierID") + "," + AppHelper.escapeCsv(cs.getString("SupplierName")) + ","
										  + (
										cs.getInt("Type") == 0 ? "DEBIT" : "CREDIT"
								) + "," + settings.getCurrencyHtmlEntityAt(currency) + "," + (
										cs.getRoundedDouble("Amount") * rate
								) + ","
										  + AppHelper.escapeCsv(cs.getString("Remarks")) + ","
										  + cs.getString("Issuedby") + "," + AppHelper.escapeCsv(settings
										.getUserFirstName(cs.getInt("Issuedby"))) + ","
										  + cs.getString("LocationID") + "," + AppHelper.escapeCsv(cs
										.getString("OfficeLocation"))

						);

						AppHelper.appendString(sb,"\n");
					}

				}
				cs.refreshRows();

				// The footers are written after the loop, so i holds the final number of rows.
				if (rpMode == 1) {
					 AppHelper.appendString(sb,"</tbody></table></div>");

					 AppHelper.appendString(sb,AppHelper.pageSelectDefault(settings,d, q, sql));

					// footer row of html table

					 AppHelper.appendString(sb,AppHelper.pagerTotalsHtml(settings,q,
							AppHelper.translate(settings,"Total") + " " + AppHelper.translate(settings,"Records"),
							AppHelper.formatCount(i)
					));
				}

				if (rpMode == 2) {
					 AppHelper.appendString(sb,("<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper
							.formatCount(i) + "\"/>"));
				}
				if (rpMode == 3) {
					 AppHelper.appendString(sb,("],\"recordcount\":\"" + i + "\" "));
				}
				if (rpMode == 8) {
					// In headless mode the CSV holds only the header and the data rows, with no
					// record count, navigation or totals lines.
					if (!settings.headlessMode) {
						AppHelper.appendString(sb,("\nRecordCount:," + i + "\n"));
						AppHelper.appendString(sb,AppHelper.buildPageNavCsv(settings,d, q, sql));
					}
				}

				// Totals are written after the record count, one line per currency key. HashMap
				// iteration sets the order, so the currencies can appear in any order.
				currencyTotals.forEach((Integer currency, CurrencyTotals ct) -> {

					if (rpMode == 1) {
						 AppHelper.appendString(sb,AppHelper.totalsHtml(settings,
								AppHelper.translate(settings,"Total"),
								AppHelper.formatMoney(ct.getTotal(2), settings.getCurrencyHtmlEntityAt(ct.getCurrency()))
						));
					}

					if (rpMode == 2) {
						 AppHelper.appendString(sb,("<Totals    " + "Name=\"Total\"  " + "Currency=\""
								+ settings.getCurrencyHtmlEntityAt(ct.getCurrency()) + " \"" + " " + "Value=\""
								+ AppHelper.formatAmountDecimals(ct.getTotal(2), 2) + "\"/> " + "\n"));
					}

					if (rpMode == 3) {
						 // Each JSON total gets the key "Total" followed by the currency id, for
						 // example "Total0" when currency option 1 merges everything into key 0.
						 AppHelper.appendString(sb,(",\"Total" + ct.getCurrency() + "\":\"" + AppHelper.formatMoney(
								ct.getTotal(2), settings.getCurrencyHtmlEntityAt(ct.getCurrency())
						) + "\" "));
					}

					if (rpMode == 8) {
						if (!settings.headlessMode) {
							 AppHelper.appendString(sb,("Total" + ct.getCurrency() + ":," + "\"" + AppHelper
									.formatMoney(ct.getTotal(2), settings.getCurrencyHtmlEntityAt(ct.getCurrency())) + "\"\n"));
						}
					}

					ct.reset();
					ct = null;
				});
				currencyTotals.clear();
				currencyTotals = null;

				// The XML root is closed only after the per-currency totals, so those totals end
				// up inside <data>.
				if (rpMode == 2) {
					AppHelper.appendString(sb,("</data>"));
				}

				if (rpMode == 3) {
					 // Closes the JSON object opened before the loop, after the record count and
					 // any "TotalN" entries.
					 AppHelper.appendString(sb,"}");
				}

				break;

			// These modes leave sb empty, but writeOutput below is still called with them.
			case 4:
			case 5:
				break;

			default:

				// Filter form
				AppHelper.writeFormHeader(sb,settings, scriptName);
				AppHelper.writeFormOpen(sb,settings);

				AppHelper.appendCurrencySelector(sb,settings,
						AppHelper.isPresent(AppHelper.getRawParam(request, "Currency"))
								? AppHelper.getStringParam(request, "Currency")
								: ""
				);
				AppHelper.addLocationField(sb,settings, true);

				 AppHelper.appendTextInput(sb,settings, "ID",
						AppHelper.isPresent(AppHelper.getRawParam(request, "ID"))
								? AppHelper.getStringParam(request, "ID")
								: "",
						AppHelper.translate(settings,"ID")
				);

				AppHelper.writePopupPicker(sb,settings, "userpicker", "Issuedby",
						AppHelper.isPresent(AppHelper.getRawParam(request, "Issuedby"))
								? AppHelper.getStringParam(request, "Issuedby")
								: "",
						AppHelper.translate(settings,"Issuedby")
				);

				AppHelper.writePopupPicker(sb,settings, "supplierpicker", "SupplierID",
						AppHelper.isPresent(AppHelper.getRawParam(request, "SupplierID"))
								? AppHelper.getStringParam(request, "SupplierID")
								: "",
						AppHelper.translate(settings,settings.getSupplierLabel())
				);

				 AppHelper.appendTextInput(sb,settings, "Remarks",
						AppHelper.isPresent(AppHelper.getRawParam(request, "Remarks"))
								? AppHelper.getStringParam(request, "Remarks")
								: "",
						AppHelper.translate(settings,"Remarks")
				);

				 AppHelper.appendTextInput(sb,settings, "Amount",
						AppHelper.isPresent(AppHelper.getRawParam(request, "Amount"))
								? AppHelper.getStringParam(request, "Amount")
								: "",
						AppHelper.translate(settings,"Amount")
				);

				// An option is marked selected only when the Type parameter is present and equals
				// "0" or "1", ignoring case; any other value leaves the "Select" entry first.
				AppHelper.appendSelectField(sb,settings, AppHelper.translate(settings,"Type"),
						 "<select class=\"form-control\" name=\"Type\">" +
								 "<option value=\"\">" + AppHelper.translate(settings,"Select") + "</option>" +

								 "<option value=\"0\" " + (
										 (
												 AppHelper.isPresent(AppHelper.getRawParam(request, "Type")) && AppHelper
														.equalsIgnoreCaseSafe(AppHelper.getStringParam(request, "Type"), "0")
										 )
								 ? " selected=\" selected\"" : "") + " >" + AppHelper.translate(settings,"DEBIT") + "</option>" +

								 "<option value=\"1\"  " + (
										 (
												 AppHelper.isPresent(AppHelper.getRawParam(request, "Type")) && AppHelper
														.equalsIgnoreCaseSafe(AppHelper.getStringParam(request, "Type"), "1")
										 )
								 ? " selected=\" selected\"" : "") + " >" + AppHelper.translate(settings,"CREDIT") + "</option>" +

								 "</select>"
				);

				AppHelper.writeFormFooter(sb,settings, scriptName, 4);
				break;
		}
		// Reached by every branch. The title is built like the query servlet's page title, except
		// that "View" passes through translate here.
		AppHelper.writeOutput(request, response, d, settings, AppHelper.translate(settings,"View") + " " + settings
				.getSupplierLabel() + " " + settings.getFundNoteLabel() + "s", sb, rpMode);
	}

	@Override
	public String getServletInfo() {
		return "Supp_JournalView";
	}

}
