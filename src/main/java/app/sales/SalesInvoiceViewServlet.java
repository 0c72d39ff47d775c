/*
 * Builds a paged, filtered listing of quotation records and writes it into one StringBuilder as an
 * HTML table, XML, JSON or CSV, or renders the search form for it, depending on the rpMode request
 * parameter. Request filters are gathered into a map and handed to
 * DefaultReport.buildInvoiceQuery. The custom-field clause, ID order and pager limit are then
 * appended, and the same SQL string is reused by the totals and page-navigation helpers. Each
 * result row is written in the chosen format while its money columns are summed into
 * CurrencyTotals objects keyed by currency. Record counts and per-currency sums follow the rows,
 * and in HTML mode a checkbox-driven form for converting the ticked rows comes last. The buffer
 * goes to AppHelper.writeOutput after the switch in every mode.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CurrencyTotals;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

import java.util.HashMap;
import java.util.Map;

/** Lists proforma invoices (quotations) with per-currency totals, print/edit/cancel actions
 *  and a form to convert the checked ones to an invoice. */
@WebServlet(name = "Sales_PInvoiceView", urlPatterns = {"/Sales_PInvoiceView", "/Sales_PInvoiceView.jsp"})
public class SalesInvoiceViewServlet extends BaseServlet {

	// Runs the session and module checks first, then fills buff for the requested mode inside one
	// switch, and ends with a single writeOutput call. The row loop, the totals pass and the
	// closing tags all depend on rpMode staying unchanged for the whole call.
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
		// Both checks run before any parameter is read or any query is built, so the filters and
		// SQL below are only reached after them.
		AppHelper.checkSession(request, response, session, db);
		AppHelper.checkModuleAccess(request, session, db, "15", true);
		// Prefixes the JavaScript function name and the hidden form element ids written at the end
		// of HTML mode. The onchange handler in each row and the form then refer to the same ids.
		String scriptName = AppHelper.getScriptName(request);
		String filename = "";
		// Collects all output for every mode. Several helpers below also receive buff and may
		// write into it directly, such as buildCustomFieldClause, hasVisibleCustomFields and
		// customFieldHeaders, so the order of calls decides where their output lands.
		StringBuilder buff = new StringBuilder();
		// 1 gives an HTML table, 2 XML, 3 JSON and 8 CSV, as the strings appended below show. 4
		// and 5 append nothing, and any other value renders the search form.
		int rpMode = AppHelper.getIntParam(request, "rpMode");
		switch (rpMode) {
		case 1:
		case 2:
		case 3:
		case 8:
			{
				String startDate = AppHelper.startDate(request, session);
				String stopDate = AppHelper.stopDate(request, session);
				String startTime = AppHelper.startDateTime(request, session);
				String stopTime = AppHelper.stopDateTime(request, session);
				// A value of 1 makes every row amount be multiplied by the row's ToGCRate and
				// shown with the session currency symbol. Any other value keeps each row's amounts
				// in that row's own Currency.
				int currencyID = AppHelper.getCurrencyOption(request);
				AppHelper.currencySelectSql(currencyID);
				String locationID = AppHelper.locationFilter(request, session, db);
				String extraCols = "";
				String extraCond = "";
				String parentSel = "";
				String parentFieldsSel = "";
				String joinClause = "";
				String groupBy = "";
				String select = "";
				String orderBy = "";
				String ID = "";
				// Each filter follows the same pattern: read raw only when the request carries a
				// non-null value, otherwise stay "". The isNotBlank checks further down then leave
				// empty filters out of the query.
				if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) {
					ID = AppHelper.getRawParam(request, "ID");
				}
				String CustomerID = "";
				if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CustomerID"))) {
					CustomerID = AppHelper.getRawParam(request, "CustomerID");
				}
				String CurrencyV = "";
				if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency"))) {
					CurrencyV = AppHelper.getRawParam(request, "Currency");
				}
				String Total = "";
				if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Total"))) {
					Total = AppHelper.getRawParam(request, "Total");
				}
				String Vat = "";
				if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Vat"))) {
					Vat = AppHelper.getRawParam(request, "Vat");
				}
				String UserID = "";
				if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID"))) {
					UserID = AppHelper.getRawParam(request, "UserID");
				}
				String Notes = "";
				if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Notes"))) {
					Notes = AppHelper.getRawParam(request, "Notes");
				}
				String OF_ID = "";
				if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "OF_ID"))) {
					OF_ID = AppHelper.getRawParam(request, "OF_ID");
				}
				// A non-blank walk-in name replaces any CustomerID from the request with "0" and
				// sets hasAwc, which is passed to buildInvoiceQuery as its own flag.
				boolean hasAwc = false;
				String customerName = "";
				String anonymousName = "";
				if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "AnonymousName"))) {
					anonymousName = AppHelper.getRawParam(request, "AnonymousName");
					CustomerID = "0";
					hasAwc = true;
				}
				// Maps filter names to raw request values for buildInvoiceQuery. A key that is
				// absent means that filter is not applied.
				Map<String, String> params = new HashMap<String, String>();
				if (AppHelper.isNotBlank(ID)) params.put("ID", ID);
				if (AppHelper.isNotBlank(CustomerID)) params.put("CustomerID", CustomerID);
				if (AppHelper.isNotBlank(anonymousName)) params.put("AnonymousName", anonymousName);
				// For example, "3" is stored as LocationID=3, while "3,7" is stored as
				// LocationIDs=3,7.
				if (AppHelper.isNotBlank(locationID)) {
					if (locationID.contains(",")) {
						params.put("LocationIDs", locationID);
					} else {
						params.put("LocationID", locationID);
					}
				}
				// When the session has allowed locations, they overwrite a LocationIDs list put in
				// the map just above unless each listed location is allowed.
				if (AppHelper.isNotBlank(session.allowedLocations) && !(params.containsKey("LocationIDs") && AppHelper.allInCsv(locationID, session.allowedLocations))) params.put("LocationIDs", session.allowedLocations);
				// The remaining filters are added only when non-blank, so an empty form field
				// never narrows the query.
				if (AppHelper.isNotBlank(Total)) params.put("Total", Total);
				if (AppHelper.isNotBlank(Vat)) params.put("Vat", Vat);
				if (AppHelper.isNotBlank(UserID)) params.put("UserID", UserID);
				if (AppHelper.isNotBlank(Notes)) params.put("Notes", Notes);
				if (AppHelper.isNotBlank(OF_ID)) params.put("OF_ID", OF_ID);
				if (AppHelper.isNotBlank(CurrencyV)) params.put("Currency", CurrencyV + "");
				if (AppHelper.isNotBlank(startDate)) params.put("startDate", startDate);
				if (AppHelper.isNotBlank(stopDate)) params.put("stopDate", stopDate);
				if (AppHelper.isNotBlank(startTime)) params.put("startTime", startTime);
				if (AppHelper.isNotBlank(stopTime)) params.put("stopTime", stopTime);
				if (!(session.isAccessAllowed(244))) {
					params.put("UserID", session.getUserId() + "");
				}
				// Only a value above zero is added; 0 leaves LastUpdate out of the filter map.
				int last_update = AppHelper.getAbsIntParam(request, "LastUpdate");
				if (last_update > 0) params.put("LastUpdate", last_update + "");
				// Supplies the select hint placed after SELECT and the limit clause at the end.
				// The same object is passed to computeTotals and the page-navigation builders.
				QueryInfo queryInfo = AppHelper.createPager(request, session);
				String sql = "SELECT " + queryInfo.selectHint() + DefaultReport.buildInvoiceQuery(session.getSettingOrZero("InvoiceRevertionLimit"), hasAwc, params, session);
				sql += AppHelper.buildCustomFieldClause("invoicep", 4, null, request, buff, session, db);
				sql += " order by `ID` asc";
				sql += " " + queryInfo.limitClause;
				// Rows come back in ascending ID order and only within the pager's limit, so rowid
				// below counts the rows of this page only.
				ResultSetWrapper rs = db.query(sql);
				// Permissions 149 and 230 govern the per-row cancel and edit links.
				boolean canCancel = session.isAccessAllowed(149);
				boolean canEdit = session.isAccessAllowed(230);
				int rowid = 0;
				int evenOddIdx = 0;
				int cancelFlag = 0;
				int editFlag = 0;
				if (canCancel) cancelFlag = 1;
				if (canEdit) editFlag = 1;
				// Headless mode clears both flags. Because canDelete and canEditRow are derived
				// from them, and canSettle stays false, no edit or cancel link is written in
				// headless mode.
				if (session.headlessMode) {
					cancelFlag = 0;
					editFlag = 0;
				}
				if (session.headlessMode) canCancel = false;
				if (session.headlessMode) canEdit = false;
				// Receives the finished SQL, including the ORDER BY and limit appended above.
				AppHelper.computeTotals(session, db, queryInfo, sql);
				String[] cfEnums = null;
				String[] cfNames = null;
				boolean cfActive = AppHelper.hasVisibleCustomFields("invoicep", 55, null, request, buff, session, db);
				if (rpMode == 1) {
					AppHelper.appendString(buff, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >");
					AppHelper.appendString(buff, "<thead>" + "<tr>" + "<th class=\"notaggregateable\" st=\"1\" >ID</th>" + "<th class=\"aggdate\" st=\"4\">"
							+ AppHelper.translate(session, "Date/Time") + "</th>" + "<th class=\"aggdate remove_c_ifempty\" st=\"4\">" + AppHelper.translate(session, "Valid Till")
							+ "</th>" + "<th st=\"0\" >" + AppHelper.translate(session, session.getCustomerLabel()) + "</th>"
							+ (session.getSettingInt("TaxEnabled") == 1 ? "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(session, "Total") + "</th>"
									+ "<th class=\"aggregateable remove_c_ifempty\" st=\"2\">" + AppHelper.translate(session, "Vat") + "</th>" + "<th class=\"aggregateable remove_c_ifempty\" st=\"2\">"
									+ AppHelper.translate(session, "CTax") + "</th>" + "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(session, "Total & Tax") + "</th>" + "" : "<th class=\"aggregateable\" st=\"2\">" + AppHelper.translate(session, "Total") + "</th>")
							+ (session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<th class=\"aggregateable remove_c_ifempty\" st=\"2\">" + AppHelper.translate(session, "Discount")
									+ "</th>" + "<th class=\"remove_c_ifempty\" st=\"1\">%</th>" + "" : "") + (session.getMultiOfficeLocation() == 1 ? "<th title='" + AppHelper.translate(session,
									session.getOfficeLocationLabel())
									+ "' st=\"1\">" + AppHelper.translate(session, "Loc") + "</th>" + "" : "")
							+ "<th st=\"5\" >" + AppHelper.translate(session, session.getUserLabel()) + "-ID</th>" + "<th st=\"0\" >" + AppHelper.translate(session, "Notes") + "</th>" + "<th st=\"0\" >"
							+ session.getInvoiceLabel() + "-ID</th>" + "");
					// Custom-field headers are appended after the fixed headers and before </tr>,
					// matching writeResultColumns, which writes their values at the end of each
					// row.
					if (cfActive) {
						String[][] cf = AppHelper.customFieldHeaders("invoicep", 52, null, request, buff, session, db);
						cfEnums = cf[0];
						cfNames = cf[1];
					}
					AppHelper.appendString(buff, "</tr>" + "</thead>" + "<tbody>");
				}
				if (rpMode == 2) {
					AppHelper.appendString(buff, "<data>" + AppHelper.buildPageNavXml(session, db, queryInfo, sql));
					if (cfActive) {
						String[][] cf = AppHelper.customFieldHeaders("invoicep", 51, null, request, buff, session, db);
						cfEnums = cf[0];
						cfNames = cf[1];
					}
				}
				if (rpMode == 3) {
					AppHelper.appendString(buff, "{\"status\":\"1\"");
					AppHelper.appendString(buff, AppHelper.buildPageNavJson(session, db, queryInfo, sql) + ",\"records\":[");
					if (cfActive) {
						String[][] cf = AppHelper.customFieldHeaders("invoicep", 50, null, request, buff, session, db);
						cfEnums = cf[0];
						cfNames = cf[1];
					}
				}
				if (rpMode == 8) {
					AppHelper.appendString(buff, "ID,DateTime,QValidTo,CustomerID,CustomerName,Currency,Total,Vat,CTax,Discount,Total_Tax,InvoiceID,LocationID,Location,UserID," + "UserStaffName,Notes");
					if (cfActive) {
						String[][] cf = AppHelper.customFieldHeaders("invoicep", 53, null, request, buff, session, db);
						cfEnums = cf[0];
						cfNames = cf[1];
					}
					AppHelper.appendString(buff, "\n");
				}
				// Keyed by totalType: 0 for every row when converting (currencyID 1), otherwise
				// the row's Currency. For example, unconverted rows in currencies 2 and 5 produce
				// two entries and two sets of sums.
				Map<Integer, CurrencyTotals> totalsByCurrency = new HashMap<Integer, CurrencyTotals>();
				while (rs.next()) {
					if (evenOddIdx == 1) {
						evenOddIdx = 0;
					} else {
						evenOddIdx = 1;
					}
					// Counts rows from 1 and serves as the SN value, as the JSON comma test and as
					// the record count after the loop.
					rowid++;
					// The cancel link needs permission 149, Editable=1, and either the row's
					// location matching the session location or session user id 1. For example,
					// user 5 at location 2 gets it only on Editable rows with LocationID 2, while
					// user 1 gets it on every Editable row.
					boolean canDelete = canCancel && rs.getInt("Editable") == 1 && (rs.getInt("LocationID") == session.getLocationId() || session.getUserId() == 1);
					// Stays false, so the cancel link below depends only on canDelete.
					boolean canSettle = false;
					// Unlike canDelete, this has no exception for user id 1, so editing always
					// requires the row's LocationID to equal the session location.
					boolean canEditRow = canEdit && rs.getInt("Editable") == 1 && rs.getInt("LocationID") == session.getLocationId();
					// The first cell holds the ID with a print link and, only while InvoiceID is
					// 0, a convert link, followed by the edit and cancel links when allowed.
					// Headless mode drops the print and convert links. The customer cell is plain
					// text for headless mode or walk-in rows (CustomerID 0), and a details link
					// otherwise.
					if (rpMode == 1) {
						AppHelper.appendString(buff, "<tr>" + "<td>"
								+ rs.getString("ID")
								+ (session.headlessMode ? "" : "<a onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + rs.getString("ID") + "&type=p','Print "
										+ AppHelper.translate(session, session.getQuotationLabel()) + " :" + rs.getString("ID") + "') \" title=\"" + AppHelper.translate(session, "View Details/Print")
										+ " " + AppHelper.translate(session, session.getQuotationLabel()) + " ID:" + rs.getString("ID")
										+ "\"><i class=\"taskicon fa fa-print\"/></a>" + (rs.getInt("InvoiceID") == 0 ? "<a href=\"Sales_InvoiceWrite.jsp?_cs=1&ID=" + rs.getString("ID")
												+ "&Currency=" + rs.getString("Currency") + "&CustomerID=" + rs.getString("CustomerID") + "&CustomerIDA=" + rs.getString("CustomerIDA")
												+ "\" title=\"" + AppHelper.translate(session, "Convert") + " " + AppHelper.translate(session, session.getQuotationLabel()) + " ID:" + rs.getString("ID")
												+ " " + AppHelper.translate(session, "to") + " " + AppHelper.translate(session, session.getInvoiceLabel()) + "\"><i class=\"taskicon glyphicon glyphicon-tag\"/></a>"
												: "") + "") + (canEditRow == true ? "<a href=\"Sales_PInvoiceEdit.jsp?t=1&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(session, "Edit ") + " "
										+ AppHelper.translate(session, session.getQuotationLabel()) + " ID:" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>" : "")
								+ ((canDelete == true || canSettle == true) ? "<a href=\"Cust_TransRevert2.jsp?t=1&ID=" + rs.getString("ID") + "\" title=\"" + AppHelper.translate(session, "Cancel")
										+ " " + AppHelper.translate(session, session.getQuotationLabel()) + " ID:" + rs.getString("ID") + "\"><i class=\"taskicon red fa fa-times\"/></a>"
										: "") + "</td>"
								+ "<td>"
								+ AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_"))
								+ "</td>"
								+ "<td>"
								+ AppHelper.formatDateInZone(session.timeZoneOffset, session.getDateFormat(), rs.getString("QValidTo"), rs.getString("DateTime_"))
								+ "</td>" + "<td>"
								+ (session.headlessMode || rs.getInt("CustomerID") == 0 ? rs.getString("CustomerID") + " : " + AppHelper.escapeHtmlNumeric(rs.getString("CustomerNameMerged")) : "<a href=\"Cust_Details.jsp?_durl=1&ID="
										+ rs.getString("CustomerID") + "\" title=\"" + AppHelper.translate(session, "View Details of ") + " " + AppHelper.translate(session, session.getCustomerLabel())
										+ " ID:" + rs.getString("CustomerID") + "\">" + AppHelper.escapeHtmlNumeric(rs.getString("CustomerNameMerged")) + "</a>") + "</td>" + "");
					}
					if (rpMode == 2) AppHelper.appendString(buff, "<Result SN=\"" + rowid + "\" " + "ID=\"" + rs.getString("ID") + "\" " + "DateTime=\""
							+ AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" " + "QValidTo=\""
							+ AppHelper.formatDateInZone(session.timeZoneOffset, session.getDateFormat(), rs.getString("QValidTo"), rs.getString("DateTime_")) + "\" " + "CustomerID=\""
							+ rs.getString("CustomerID") + "\" " + "CustomerName=\"" + AppHelper.escapeHtmlNumeric(rs.getString("CustomerNameMerged")) + "\" ");
					// Puts a comma before every object except the first so the records array stays
					// valid. For example, row 1 starts with "{" and row 2 with ",{". The customer
					// name is escaped with escapeJsString here instead of the HTML escaping used
					// in modes 1 and 2.
					if (rpMode == 3) AppHelper.appendString(buff, ((rowid == 1) ? "" : ",") + "{" + "\"SN\":\"" + rowid + "\" " + ",\"ID\":\"" + rs.getString("ID") + "\" " + ",\"DateTime\":\""
							+ AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" " + ",\"QValidTo\":\""
							+ AppHelper.formatDateInZone(session.timeZoneOffset, session.getDateFormat(), rs.getString("QValidTo"), rs.getString("DateTime_")) + "\" " + ",\"CustomerID\":\""
							+ rs.getString("CustomerID") + "\" " + ",\"CustomerName\":\"" + AppHelper.escapeJsString(rs.getString("CustomerNameMerged")) + "\" ");
					// Text fields go through csvField, while the ID and date columns are written
					// as they are.
					if (rpMode == 8) AppHelper.appendString(buff, rs.getString("ID") + "," + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString("DateTime") + " "
							+ rs.getString("DateTime_")) + "," + AppHelper.formatDateInZone(session.timeZoneOffset, session.getDateFormat(), rs.getString("QValidTo"), rs.getString("DateTime_")) + ","
							+ rs.getString("CustomerID") + "," + AppHelper.csvField(rs.getString("CustomerNameMerged")));
					// Defaults for the totals: key 0 and multiplier 1. Case 1 keeps key 0 and
					// replaces the multiplier with ToGCRate, while the default case keeps
					// multiplier 1 and uses the row's Currency as the key.
					int totalType = 0;
					float currencyMultiplier = 1;
					switch (currencyID) {
					case 1:
						// The Total cell shows Total_Vat when VatInclusive is 1 and Total
						// otherwise, times ToGCRate. For example, with Total 100, Total_Vat 115
						// and rate 2, the cell shows 200, or 230 when VatInclusive is 1. With
						// TaxEnabled off, the only money cell shows converted Total_Vat.
						if (rpMode == 1) AppHelper.appendString(buff, (session.getSettingInt("TaxEnabled") == 1 ? "<td>"
								+ AppHelper.formatMoneyWithSymbol((((rs.getInt("VatInclusive") == 1) ? rs.getRoundedDouble("Total_Vat") : rs.getRoundedDouble("Total")) * rs.getRoundedFloat("ToGCRate")),
										session.getCurrencyHtmlEntity()) + "</td>" + "<td>"
								+ AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("Vat") * rs.getRoundedFloat("ToGCRate"), session.getCurrencyHtmlEntity()) + "</td>" + "<td>"
								+ AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("CTax") * rs.getRoundedFloat("ToGCRate"), session.getCurrencyHtmlEntity()) + "</td>" + "<td>"
								+ AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("Total_Vat") * rs.getRoundedFloat("ToGCRate"), session.getCurrencyHtmlEntity()) + "</td>" + "" : "<td>"
								+ AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("Total_Vat") * rs.getRoundedFloat("ToGCRate"), session.getCurrencyHtmlEntity()) + "</td>")
								+ (session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<td>"
										+ AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("Discount") * rs.getRoundedFloat("ToGCRate"), session.getCurrencyHtmlEntity()) + "</td>" + "<td>"
										+ AppHelper.formatMoney(rs.getDouble("DPercent")) + "</td>" + "" : "") + "");
						// The same amounts as the HTML cells, formatted to two decimals without a
						// symbol. The currency goes into a separate attribute as the session's
						// currency entity.
						if (rpMode == 2) AppHelper.appendString(buff, "Currency=\"" + session.getCurrencyHtmlEntity() +
								"\" " + "Total=\"" + AppHelper.formatNumber((((rs.getInt("VatInclusive") == 1) ? rs.getRoundedDouble("Total_Vat") : rs.getRoundedDouble("Total"))
								* rs.getRoundedFloat("ToGCRate")), 2) + "\" " + "Vat=\"" + AppHelper.formatNumber(rs.getRoundedDouble("Vat") * rs.getRoundedFloat("ToGCRate"), 2) + "\" "
								+ "CTax=\"" + AppHelper.formatNumber(rs.getRoundedDouble("CTax") * rs.getRoundedFloat("ToGCRate"), 2) + "\" " + "Discount=\"" + AppHelper.formatNumber(rs
								.getRoundedDouble("Discount") * rs.getRoundedFloat("ToGCRate"), 2)
								+ "\" " + "Total_Vat=\"" + AppHelper.formatNumber(rs.getRoundedDouble("Total_Vat") * rs.getRoundedFloat("ToGCRate"), 2) + "\" ");
						if (rpMode == 3) AppHelper.appendString(buff, ",\"Currency\":\"" + session.getCurrencyHtmlEntity() +
								"\" " + ",\"Total\":\"" + AppHelper.formatNumber((((rs.getInt("VatInclusive") == 1) ? rs.getRoundedDouble("Total_Vat") : rs.getRoundedDouble("Total"))
								* rs.getRoundedFloat("ToGCRate")), 2) + "\" " + ",\"Vat\":\"" + AppHelper.formatNumber(rs.getRoundedDouble("Vat") * rs.getRoundedFloat("ToGCRate"), 2) + "\" "
								+ ",\"CTax\":\"" + AppHelper.formatNumber(rs.getRoundedDouble("CTax") * rs.getRoundedFloat("ToGCRate"), 2) + "\" " + ",\"Discount\":\"" + AppHelper.formatNumber(rs
								.getRoundedDouble("Discount") * rs.getRoundedFloat("ToGCRate"), 2)
								+ "\" " + ",\"Total_Vat\":\"" + AppHelper.formatNumber(rs.getRoundedDouble("Total_Vat") * rs.getRoundedFloat("ToGCRate"), 2) + "\" ");
						// Writes raw products without formatNumber, so the text follows Java's
						// double-to-string conversion. For example, 100.0 times a rate of 2.0 is
						// written as 200.0.
						if (rpMode == 8) AppHelper.appendString(
							buff,
							"," + session.getCurrencyHtmlEntity() + "," + (((rs.getInt("VatInclusive") == 1) ? rs.getRoundedDouble("Total_Vat") : rs.getRoundedDouble("Total"))
									* rs.getRoundedFloat("ToGCRate")) + "," + rs.getRoundedDouble("Vat") * rs.getRoundedFloat("ToGCRate") + "," + rs.getRoundedDouble("CTax")
									* rs.getRoundedFloat("ToGCRate") + "," + rs.getRoundedDouble("Discount") * rs.getRoundedFloat("ToGCRate") + ","
									+ rs.getRoundedDouble("Total_Vat") * rs.getRoundedFloat("ToGCRate"));
						currencyMultiplier = rs.getRoundedFloat("ToGCRate");
						break;
					// Without conversion, each amount is shown with the symbol for the row's own
					// Currency.
					default:
						if (rpMode == 1) AppHelper
								.appendString(
									buff,
									(session.getSettingInt("TaxEnabled") == 1 ? "<td>"
											+ AppHelper.formatMoneyWithSymbol(((rs.getInt("VatInclusive") == 1) ? rs.getRoundedDouble("Total_Vat") : rs.getRoundedDouble("Total")),
													session.getCurrencyHtmlEntityAt(rs.getInt("Currency"))) + "</td>" + "<td>"
											+ AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("Vat"), session.getCurrencyHtmlEntityAt(rs.getInt("Currency"))) + "</td>" + "<td>"
											+ AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("CTax"), session.getCurrencyHtmlEntityAt(rs.getInt("Currency"))) + "</td>" + "<td>"
											+ AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("Total_Vat"), session.getCurrencyHtmlEntityAt(rs.getInt("Currency"))) + "</td>" + "" : "<td>"
											+ AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("Total_Vat"), session.getCurrencyHtmlEntityAt(rs.getInt("Currency"))) + "</td>")
											+ (session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<td>"
													+ AppHelper.formatMoneyWithSymbol(rs.getRoundedDouble("Discount"), session.getCurrencyHtmlEntityAt(rs.getInt("Currency"))) + "</td>" + "<td>"
													+ AppHelper.formatMoney(rs.getDouble("DPercent")) + "</td>" + "" : "") + "");
						if (rpMode == 2) AppHelper.appendString(buff, "Currency=\"" + session.getCurrencyHtmlEntityAt(rs.getInt("Currency")) +
								"\" " + "Total=\"" + AppHelper.formatNumber(((rs.getInt("VatInclusive") == 1) ? rs.getRoundedDouble("Total_Vat") : rs.getRoundedDouble("Total")), 2)
								+ "\" " + "Vat=\"" + AppHelper.formatNumber(rs.getRoundedDouble("Vat"), 2) + "\" " + "CTax=\"" + AppHelper.formatNumber(rs.getRoundedDouble("CTax"), 2) + "\" "
								+ "Discount=\"" + AppHelper.formatNumber(rs.getRoundedDouble("Discount"), 2) + "\" " + "Total_Vat=\"" + AppHelper.formatNumber(rs.getRoundedDouble("Total_Vat"), 2)
								+ "\" ");
						if (rpMode == 3) AppHelper.appendString(buff, ",\"Currency\":\"" + session.getCurrencyHtmlEntityAt(rs.getInt("Currency")) +
								"\" " + ",\"Total\":\"" + AppHelper.formatNumber(((rs.getInt("VatInclusive") == 1) ? rs.getRoundedDouble("Total_Vat") : rs.getRoundedDouble("Total")), 2)
								+ "\" " + ",\"Vat\":\"" + AppHelper.formatNumber(rs.getRoundedDouble("Vat"), 2) + "\" " + ",\"CTax\":\"" + AppHelper.formatNumber(rs.getRoundedDouble("CTax"), 2)
								+ "\" " + ",\"Discount\":\"" + AppHelper.formatNumber(rs.getRoundedDouble("Discount"), 2) + "\" " + ",\"Total_Vat\":\""
								+ AppHelper.formatNumber(rs.getRoundedDouble("Total_Vat"), 2) + "\" ");
						if (rpMode == 8) AppHelper.appendString(buff, "," + session.getCurrencyHtmlEntityAt(rs.getInt("Currency")) + ","
								+ ((rs.getInt("VatInclusive") == 1) ? rs.getRoundedDouble("Total_Vat") : rs.getRoundedDouble("Total")) + "," + rs.getRoundedDouble("Vat") + ","
								+ rs.getRoundedDouble("CTax") + "," + rs.getRoundedDouble("Discount") + "," + rs.getRoundedDouble("Total_Vat"));
						// Keys the totals by the row's currency, so amounts in different
						// currencies are never added together.
						totalType = rs.getInt("Currency");
						break;
					}
					if (rpMode == 1) AppHelper.appendString(buff, "" + (session.getMultiOfficeLocation() == 1 ? "<td>" + rs.getString("LocationID") + " : " + rs.getString("OfficeLocation") + "</td>" : "")
							+ "<td>" + rs.getString("UserID") + " : " + session.getUserFirstName(rs.getInt("UserID")) + "</td>" + "<td>"
							+ AppHelper.escapeHtmlNumeric(AppHelper.nullToEmptyAlt(rs.getString("Notes"))) + "</td>" + "<td>"
							+ (rs.getInt("InvoiceID") == 0 ? "<input class=\" acc\" cbig=\"1\" type=\"checkbox\" onchange=\"" + scriptName + "P_TO_Invoice_update(this.checked,"
									+ rs.getString("ID") + "," + rs.getString("CustomerID") + "," + rs.getString("Currency") + ")\"  />" : rs.getString("InvoiceID")) + "</td>" + "");
					if (rpMode == 2) AppHelper.appendString(buff, "InvoiceID=\"" + rs.getString("InvoiceID") + "\" " + "LocationID=\"" + rs.getString("LocationID") +
							"\" " + "OfficeLocation=\"" + rs.getString("OfficeLocation") + "\" " + "UserID=\"" + rs.getString("UserID") + "\" " + "UserStaffName=\""
							+ session.getUserFirstName(rs.getInt("UserID")) + "\" " + "Notes=\"" + AppHelper.escapeHtmlNumeric(AppHelper.nullToEmptyAlt(rs.getString("Notes"))) + "\" " + ">\t");
					// Notes goes straight to escapeJsString here, while the HTML and XML branches
					// first pass it through nullToEmptyAlt.
					if (rpMode == 3) AppHelper.appendString(buff, ",\"InvoiceID\":\"" + rs.getString("InvoiceID") +
							"\" " + ",\"LocationID\":\"" + rs.getString("LocationID") + "\" " + ",\"OfficeLocation\":\"" + rs.getString("OfficeLocation") + "\" " + ",\"UserID\":\""
							+ rs.getString("UserID") + "\" " + ",\"UserStaffName\":\"" + session.getUserFirstName(rs.getInt("UserID")) + "\" " + ",\"Notes\":\""
							+ AppHelper.escapeJsString(rs.getString("Notes")) + "\" ");
					if (rpMode == 8) AppHelper.appendString(buff, "," + rs.getString("InvoiceID") + "," + rs.getString("LocationID") + ","
							+ AppHelper.csvField(rs.getString("OfficeLocation")) + "," + rs.getString("UserID") + ","
							+ AppHelper.csvField(session.getUserFirstName(rs.getInt("UserID"))) + "," + AppHelper.csvField(rs.getString("Notes")));
					// Creates the CurrencyTotals for a key on its first row.
					CurrencyTotals totalRow = totalsByCurrency.get(totalType);
					if (totalRow == null) {
						totalRow = new CurrencyTotals(totalType);
						totalsByCurrency.put(totalType, totalRow);
					}
					// Slots used: 1 is the displayed Total (VatInclusive choice), 2 Vat, 3
					// Total_Vat, 4 Discount and 5 CTax. The sums below read them by the same
					// numbers. For example, two rows in currency 3 with Total_Vat 115 and 50 give
					// total(3) = 165.
					totalRow.add(1, (((rs.getInt("VatInclusive") == 1) ? rs.getRoundedDouble("Total_Vat") : rs.getRoundedDouble("Total")) * currencyMultiplier));
					totalRow.add(2, rs.getRoundedDouble("Vat") * currencyMultiplier);
					totalRow.add(3, rs.getRoundedDouble("Total_Vat") * currencyMultiplier);
					totalRow.add(4, rs.getRoundedDouble("Discount") * currencyMultiplier);
					totalRow.add(5, rs.getRoundedDouble("CTax") * currencyMultiplier);
					// Custom-field values are written after the fixed columns and before the row
					// is closed, matching the header order.
					if (cfActive) AppHelper.writeResultColumns(session, buff, rpMode, rs, cfEnums, cfNames);
					if (rpMode == 1) AppHelper.appendString(buff, "</tr>");
					if (rpMode == 2) AppHelper.appendString(buff, "</Result>");
					if (rpMode == 3) AppHelper.appendString(buff, "}");
					if (rpMode == 8) AppHelper.appendString(buff, "\n");
				}
				rs.refreshRows();
				// Closes the table and appends the page selector and the record count, which is
				// the number of rows on this page.
				if (rpMode == 1) {
					AppHelper.appendString(buff, "</tbody></table></div>");
					AppHelper.appendString(buff, AppHelper.pageSelectDefault(session, db, queryInfo, sql));
					AppHelper.appendString(buff, AppHelper.pagerTotalsHtml(session, queryInfo, AppHelper.translate(session, "Total") + " " + AppHelper.translate(session, "Records"),
							AppHelper.formatMoney((double) rowid)));
				}
				if (rpMode == 2) AppHelper.appendString(buff, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + AppHelper.formatMoney((double) rowid) + "\"/>");
				// Closes the records array. The per-currency sums are then added as further
				// properties of the same object.
				if (rpMode == 3) AppHelper.appendString(buff, "],\"recordcount\":\"" + rowid + "\" ");
				// In headless mode the CSV ends right after its last row, with no count,
				// navigation or sums.
				if (rpMode == 8 && !session.headlessMode) {
					AppHelper.appendString(buff, "\nRecordCount:," + rowid + "\n");
					AppHelper.appendString(buff, AppHelper.buildPageNavCsv(session, db, queryInfo, sql));
				}
				// HashMap iteration order is unspecified, so the currency blocks may appear in any
				// order. The lambda can read rpMode and buff because neither is reassigned after
				// it is set.
				totalsByCurrency.forEach((key, totals) -> {
					if (rpMode == 1) {
						// With TaxEnabled, four sums are shown. Otherwise the single Sum (Total)
						// reads slot 3 (Total_Vat), matching the single per-row money column,
						// which also shows Total_Vat.
						if (session.getSettingInt("TaxEnabled") == 1) {
							AppHelper.appendString(buff, AppHelper.totalsHtml(session, AppHelper.translate(session, "Sum (Total)"),
									AppHelper.formatMoneyWithSymbol(totals.total(1), session.getCurrencyHtmlEntityAt(totals.currencyId()))));
							AppHelper.appendString(buff, AppHelper.totalsHtml(session, AppHelper.translate(session, "Sum (Vat)"),
									AppHelper.formatMoneyWithSymbol(totals.total(2), session.getCurrencyHtmlEntityAt(totals.currencyId()))));
							AppHelper.appendString(buff, AppHelper.totalsHtml(session, AppHelper.translate(session, "Sum (CTax)"),
									AppHelper.formatMoneyWithSymbol(totals.total(5), session.getCurrencyHtmlEntityAt(totals.currencyId()))));
							AppHelper.appendString(buff, AppHelper.totalsHtml(session, AppHelper.translate(session, "Sum (Total & Tax)"),
									AppHelper.formatMoneyWithSymbol(totals.total(3), session.getCurrencyHtmlEntityAt(totals.currencyId()))));
						} else {
							AppHelper.appendString(buff, AppHelper.totalsHtml(session, AppHelper.translate(session, "Sum (Total)"),
									AppHelper.formatMoneyWithSymbol(totals.total(3), session.getCurrencyHtmlEntityAt(totals.currencyId()))));
						}
						// The discount sum appears only when the discount columns are shown.
						if (session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) AppHelper.appendString(buff, AppHelper.totalsHtml(session, AppHelper.translate(session, "Sum (Discount)"),
								AppHelper.formatMoneyWithSymbol(totals.total(4), session.getCurrencyHtmlEntityAt(totals.currencyId()))));
					}
					// The XML writes four Totals elements per currency and no discount sum. Each
					// Currency attribute value ends with a space.
					if (rpMode == 2) AppHelper.appendString(buff, "<Totals    Name=\"Sum (Total)\"  Currency=\""
							+ session.getCurrencyHtmlEntityAt(totals.currencyId()) + " \"" + " Value=\"" + AppHelper.formatNumber(totals.total(1), 2) + "\"/> \n"
							+ "<Totals    Name=\"Sum (Vat)\" " + " Currency=\"" + session.getCurrencyHtmlEntityAt(totals.currencyId()) + " \"" + " Value=\""
							+ AppHelper.formatNumber(totals.total(2), 2) + "\"/> \n" + "<Totals    Name=\"Sum (CTax)\" " + " Currency=\""
							+ session.getCurrencyHtmlEntityAt(totals.currencyId()) + " \"" + " Value=\"" + AppHelper.formatNumber(totals.total(5), 2) + "\"/> \n"
							+ "<Totals    Name=\"Sum (Total &amp; Tax)\" " + " Currency=\"" + session.getCurrencyHtmlEntityAt(totals.currencyId()) + " \"" + " Value=\""
							+ AppHelper.formatNumber(totals.total(3), 2) + "\"/> \n");
					// Keys carry the currency id, for example Sum_Total_3, so the sums of several
					// currencies can sit in one object without clashing. Unlike the per-row
					// values, these include the currency symbol.
					if (rpMode == 3) {
						AppHelper.appendString(buff, ",\"Sum_Total_" + totals.currencyId() + "\":\""
								+ AppHelper.formatMoneyWithSymbol(totals.total(1), session.getCurrencyHtmlEntityAt(totals.currencyId())) + "\" " + ",\"Sum_Vat_" + totals.currencyId() + "\":\""
								+ AppHelper.formatMoneyWithSymbol(totals.total(2), session.getCurrencyHtmlEntityAt(totals.currencyId())) + "\" " + ",\"Sum_CTax_" + totals.currencyId() + "\":\""
								+ AppHelper.formatMoneyWithSymbol(totals.total(5), session.getCurrencyHtmlEntityAt(totals.currencyId())) + "\" " + ",\"Sum_Total_Vat_" + totals.currencyId() + "\":\""
								+ AppHelper.formatMoneyWithSymbol(totals.total(3), session.getCurrencyHtmlEntityAt(totals.currencyId())) + "\" ");
						if (session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) AppHelper.appendString(buff, ",\"Sum_Discount_" + totals.currencyId() + "\":\""
								+ AppHelper.formatMoneyWithSymbol(totals.total(4), session.getCurrencyHtmlEntityAt(totals.currencyId())) + "\" ");
					}
					// Writes lines such as Sum_Total_3:,"value", with the value quoted because it
					// carries a formatted symbol.
					if (rpMode == 8 && !session.headlessMode) {
						AppHelper.appendString(buff, "Sum_Total_" + totals.currencyId() + ":,\""
								+ AppHelper.formatMoneyWithSymbol(totals.total(1), session.getCurrencyHtmlEntityAt(totals.currencyId())) + "\"\n" + "Sum_Vat_" + totals.currencyId() + ":,\""
								+ AppHelper.formatMoneyWithSymbol(totals.total(2), session.getCurrencyHtmlEntityAt(totals.currencyId())) + "\"\n" + "Sum_CTax_" + totals.currencyId() + ":,\""
								+ AppHelper.formatMoneyWithSymbol(totals.total(5), session.getCurrencyHtmlEntityAt(totals.currencyId())) + "\"\n" + "Sum_Total_Tax_" + totals.currencyId() + ":,\""
								+ AppHelper.formatMoneyWithSymbol(totals.total(3), session.getCurrencyHtmlEntityAt(totals.currencyId())) + "\"\n");
						if (session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) AppHelper.appendString(buff, "Sum_Discount_" + totals.currencyId() + ":,\""
								+ AppHelper.formatMoneyWithSymbol(totals.total(4), session.getCurrencyHtmlEntityAt(totals.currencyId())) + "\"\n");
					}
					// Setting the lambda parameter to null only clears the local reference; the
					// map still holds the object until the clear below.
					totals.finish();
					totals = null;
				});
				totalsByCurrency.clear();
				totalsByCurrency = null;
				if (rpMode == 2) AppHelper.appendString(buff, "</data>");
				if (rpMode == 3) AppHelper.appendString(buff, "}");
				// The script keeps the hidden ID field as a chain of comma-wrapped ids. Ticking
				// appends ",val," and unticking removes it. For example, ticking 12 then 15 gives
				// ",12,,15,", and unticking 12 leaves ",15,". CustomerID and Currency take the
				// last toggled row's values. The form is hidden while the ID string is empty and
				// shown otherwise.
				if (rpMode == 1) {
					AppHelper.appendString(buff, "<script>                     function " + scriptName + "P_TO_Invoice_update(isticked,val,cid,currency)\n" + "                    {\n"
							+ "                     $$('" + scriptName + "P_TO_InvoiceCustomerID').value=cid;\n" + "                     $$('" + scriptName + "P_TO_Currency').value=currency;\n"
							+ "                     if(isticked) $$('" + scriptName + "P_TO_Invoice').value+=\",\"+val+\",\";\n" + "                     else $$('" + scriptName + "P_TO_Invoice').value=$$('"
							+ scriptName + "P_TO_Invoice').value.replace(\",\"+val+\",\",\"\");\n" + "                     if($$$('" + scriptName + "P_TO_Invoice')==\"\") $(\"#"
							+ scriptName + "P_TO_Invoice_form\").hide();\n" + "                     else $(\"#" + scriptName + "P_TO_Invoice_form\").show();\n" + "                    }\n"
							+ "</script>" + "<form method=\"post\" \n" + "   id=\"" + scriptName + "P_TO_Invoice_form\" " + "   action=\"Sales_InvoiceWrite.jsp\" " + "dataType=\"html\" "
							+ "targetcontainer=\"1\" " + "loadincurrentpage=\"1\" "
							+ "  class=\"noformupdatedcheck  selected_record_form hideonprint m10\" style=\"display:none;\">" + "<input type=\"hidden\" name=\"_cs\" value=\"1\" />"
							+ "<input type=\"hidden\" id=\"" + scriptName + "P_TO_Invoice\" name=\"ID\"  />" + "<input type=\"hidden\" id=\"" + scriptName
							+ "P_TO_InvoiceCustomerID\" name=\"CustomerID\" />" + "<input type=\"hidden\" id=\"" + scriptName + "P_TO_Currency\" name=\"Currency\"  />"
							+ "<h3 class=\"view_totals pull-right\">" + AppHelper.translate(session, "With Selected/Checked") + ": <input name=\"\" class=\"btn btn-primary\" type=\"submit\" value=\"Convert to "
							+ session.getInvoiceLabel() + "\" /></h3>" + "</form>");
				}
				break;
			}
		// These modes append nothing, so writeOutput receives an empty buffer.
		case 4:
		case 5:
			break;
		// Renders the search form. Each field is prefilled from the request value when one is
		// present.
		default:
			{
				// autosubmit is passed on as "1" when the request carries a non-blank value,
				// otherwise as "".
				AppHelper.appendHiddenParams(buff, session, scriptName,
						new String[] { "autosubmit", AppHelper.isNotBlank(AppHelper.getRequestValue(request, "autosubmit")) ? "1" : "" });
				boolean cfActive = AppHelper.hasVisibleCustomFields("invoicep", 22, null, request, buff, session, db);
				if (cfActive) AppHelper.appendString(buff, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 '>");
				AppHelper.writeSearchFields(request, buff, session);
				AppHelper.appendCurrencySelector(buff, session, AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Currency")) ? AppHelper
						.getRawParam(request, "Currency") : "");
				AppHelper.appendLocationSelector(buff, session, AppHelper.isNotNullString(AppHelper.getRequestValue(request, "LocationID")) ? AppHelper
						.getRawParam(request, "LocationID") : "", true);
				AppHelper.appendTextField(buff, session, "ID", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID")) ? AppHelper.getRawParam(request, "ID") : "",
						AppHelper.translate(session, session.getQuotationLabel()) + "-ID");
				AppHelper.appendPickerField(buff, session, "customerpicker", "CustomerID",
						AppHelper.isNotNullString(AppHelper.getRequestValue(request, "CustomerID")) ? AppHelper.getRawParam(request, "CustomerID") : "",
						AppHelper.translate(session, session.getCustomerLabel()) + "-ID", new String[0]);
				AppHelper.appendTextField(buff, session, "AnonymousName",
						AppHelper.isNotNullString(AppHelper.getRequestValue(request, "AnonymousName")) ? AppHelper.getRawParam(request, "AnonymousName") : "",
						AppHelper.translate(session, "Walk-In") + " " + AppHelper.translate(session, session.getCustomerLabel()));
				AppHelper.appendTextField(buff, session, "Total", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Total")) ? AppHelper.getRawParam(request, "Total") : "",
						AppHelper.translate(session, "Total"));
				AppHelper.appendPickerField(buff, session, "userpicker", "UserID",
						AppHelper.isNotNullString(AppHelper.getRequestValue(request, "UserID")) ? AppHelper.getRawParam(request, "UserID") : "",
						AppHelper.translate(session, session.getUserLabel()) + "-ID", new String[0]);
				AppHelper.appendTextField(buff, session, "Notes", AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Notes")) ? AppHelper.getRawParam(request, "Notes") : "",
						AppHelper.translate(session, "Notes"));
				// Unlike the other fields, the Offline ID field always starts empty, even when
				// OF_ID was sent.
				AppHelper.appendTextField(buff, session, "OF_ID", "", AppHelper.translate(session, "Offline ID"));
				if (cfActive) {
					AppHelper.appendString(buff, "</div><div class='addfieldsearchdivs col-sm-6' >");
					AppHelper.renderCustomFieldsForTable("invoicep", 2, null, request, buff, session, db);
					AppHelper.appendString(buff, "</div></div>");
				}
				AppHelper.appendSearchHeader(buff, session, scriptName, 4);
				break;
			}
		}
		// Called in every mode, including 4 and 5 with an empty buffer. rpMode is passed along
		// with the buffer, and the title is the translated "View" plus the quotation label with
		// "s" appended.
		AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View") + " " + session.getQuotationLabel() + "s", buff, rpMode);
	}

	// Returns the same name given in the @WebServlet annotation.
	@Override
	public String getServletInfo() {
		return "Sales_PInvoiceView";
	}
}
