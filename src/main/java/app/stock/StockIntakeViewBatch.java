/*
 * Lists stock intake batches that match the filters in the request and renders them in the format
 * chosen by rpMode: an HTML table (1), XML (2), JSON (3) or CSV (8). Modes 4 and 5 add nothing,
 * and any other mode builds the search form. For the listing modes, request parameters are
 * gathered into a filter map, SqlQueries turns that map into SQL, and the pager adds a select hint
 * and a limit clause. Each row is then written to one shared StringBuilder while per-currency
 * totals build up in a map. After the rows, footers and totals are appended, and writeOutput sends
 * the buffer.
 */
package app.stock;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.CurrencyTotals;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.SqlQueries;
import app.web2.QueryInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The servlet answers on two URL patterns, the bare name and the same name with a .jsp suffix, so
 * links of either form reach this class.
 */
@WebServlet(name = "StockIntakeViewBatch", urlPatterns = {"/StockIntakeViewBatch", "/StockIntakeViewBatch.jsp"})
public class StockIntakeViewBatch extends BaseServlet {

	// Builds the whole response body in sb and hands it to AppHelper.writeOutput once, after the
	// switch. No branch writes to the response directly.
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
			SessionSettings session) {
		// The session check and the module check run before any parameter is read or any query is
		// issued. Moving them lower would let output or queries happen first.
		AppHelper.checkSession(request, response, session, db);

		AppHelper.checkModuleAccess2(request, session, db, "93", true);

		// The label for the purchase date column follows the product type code: 1 gives
		// "Produced", 2 gives "Supplied/Produced", and any other value keeps "Supplied". It is
		// used in the HTML header and in the form's radio label.
		String m = "Supplied";
		int mCode = session.getProductTypeCode();
		if (mCode == 1) {
			m = "Produced";
		}
		if (mCode == 2) {
			m = "Supplied/Produced";
		}

		String scriptName = AppHelper.getScriptName(request);
		String empty = "";
		StringBuilder sb = new StringBuilder();
		// rpMode picks the branch. Values 1, 2, 3 and 8 share the listing code and test the mode
		// again at each output step, 4 and 5 do nothing, and every other value shows the search
		// form.
		int rpMode = AppHelper.getIntParam(request, "rpMode");

		switch (rpMode) {
		case 1:
		case 2:
		case 3:
		case 8: {
			String startDate;
			String stopDate;
			startDate = AppHelper.startDate(request, session);
			stopDate = AppHelper.stopDate(request, session);
			String LocationIDs = "";

			LocationIDs = AppHelper.locationFilter(request, session, db);
			int currencyOption = AppHelper.getCurrencyOption(request);

			// ShowDeleted equal to 1 is passed to the query builder, and it also turns off the
			// edit and delete links further down.
			boolean showDeleted = AppHelper.getIntFlag(request, "ShowDeleted") == 1;
			// DateObject defaults to DateRegistered unless the request gives a value with text.
			String DateObject = "DateRegistered";
			if (AppHelper.hasText(AppHelper.getParamValue0(request, "DateObject"))) {
				DateObject = AppHelper.getParamValue(request, "DateObject");
			}
			// When DateObject is "-1", both dates are blanked, so the hasText checks below leave
			// startDate and stopDate out of the filter map. DateObject itself is still added as
			// "-1".
			if (DateObject.equalsIgnoreCase("-1")) {
				String startDate_ = empty;
				String stopDate_ = empty;
				startDate = startDate_;
				stopDate = stopDate_;
			}

			String ID = "";
			if (AppHelper.isPresent(AppHelper.getParamValue0(request, "ID"))) {
				ID = AppHelper.getParamValue(request, "ID");
			}
			String SupplierID = "";
			if (AppHelper.isPresent(AppHelper.getParamValue0(request, "SupplierID"))) {
				SupplierID = AppHelper.getParamValue(request, "SupplierID");
			}
			String WareHouse = "";
			if (AppHelper.isPresent(AppHelper.getParamValue0(request, "WareHouse"))) {
				WareHouse = AppHelper.getParamValue(request, "WareHouse");
			}
			String WareHouseID = "";
			if (AppHelper.isPresent(AppHelper.getParamValue0(request, "WareHouseID"))) {
				WareHouseID = AppHelper.getParamValue(request, "WareHouseID");
			}
			String Currency = "";
			if (AppHelper.isPresent(AppHelper.getParamValue0(request, "Currency"))) {
				Currency = AppHelper.getParamValue(request, "Currency");
			}
			String BatchRefNo = "";
			if (AppHelper.isPresent(AppHelper.getParamValue0(request, "BatchRefNo"))) {
				BatchRefNo = AppHelper.getParamValue(request, "BatchRefNo");
			}
			String UserID = "";
			if (AppHelper.isPresent(AppHelper.getParamValue0(request, "UserID"))) {
				UserID = AppHelper.getParamValue(request, "UserID");
			}

			// The filter map is raw and holds only keys whose value has text. An empty filter is
			// left out, so it is never sent as an empty string.
			Map sp = new HashMap<>();
			if (AppHelper.hasText(ID)) {
				sp.put("ID", ID);
			}
			if (AppHelper.hasText(SupplierID)) {
				sp.put("SupplierID", SupplierID);
			}
			// A location value containing a comma goes under LocationIDs, and a single value goes
			// under LocationID. For example, "3,5" becomes LocationIDs and "3" becomes LocationID.
			if (AppHelper.hasText(LocationIDs)) {
				if (LocationIDs.contains(",")) {
					sp.put("LocationIDs", LocationIDs);
				} else {
					sp.put("LocationID", LocationIDs);
				}
			}
			// A session-restricted location list replaces any LocationIDs set just above. A single
			// LocationID key from the request stays in the map next to it.
			if (AppHelper.hasText(session.restrictedLocationIds)) {
				sp.put("LocationIDs", session.restrictedLocationIds);
			}
			if (AppHelper.hasText(WareHouse)) {
				sp.put("WareHouse", WareHouse);
			}
			if (AppHelper.hasText(WareHouseID)) {
				sp.put("WareHouseID", WareHouseID);
			}
			// WareHouseEnabled is always set to "1", whatever the request holds.
			sp.put("WareHouseEnabled", "1");
			if (AppHelper.hasText(BatchRefNo)) {
				sp.put("BatchRefNo", BatchRefNo);
			}
			if (AppHelper.hasText(UserID)) {
				sp.put("UserID", UserID);
			}
			if (AppHelper.hasText(Currency)) {
				sp.put("Currency", Currency);
			}
			if (AppHelper.hasText(startDate)) {
				sp.put("startDate", startDate);
			}
			if (AppHelper.hasText(stopDate)) {
				sp.put("stopDate", stopDate);
			}
			if (AppHelper.hasText(DateObject)) {
				sp.put("DateObject", DateObject);
			}

			// LastUpdate is added only when the flag is positive, so zero or a missing flag leaves
			// the key out.
			int lastUpdate = AppHelper.getIntFlag(request, "LastUpdate");
			if (lastUpdate > 0) {
				sp.put("LastUpdate", lastUpdate + "");
			}
			// The sort key is fixed at "1" for every listing request.
			sp.put("orderby", "1");

			QueryInfo qp = AppHelper.createPager(request, session);
			String sql = "";
			// The edit limit comes from the session settings, or zero when unset. The query text
			// is built without its leading SELECT.
			String sql0 = SqlQueries.stockIntakeBatchQuery(session.getSettingOrZero("StockIntakeEditLimit"),
					showDeleted, sp);
			// SELECT and the pager's hint are placed in front of the query body, and the pager's
			// limit clause follows after a space. The final sql string is also given to the
			// page-navigation builders later on.
			String sqlx = "SELECT " + qp.selectHint() + sql0;
			sql = sqlx + " " + qp.limitClause;
			ResultSetWrapper rs;
			rs = db.query(sql);

			// n counts the rows read on this page. It serves as each record's SN, as the JSON
			// comma test and as the record count in the footers.
			int n = 0;
			int CurrencyEnable1 = 0;
			// When the session holds permission 243, the amount columns, the per-currency totals
			// and the currency fields are included in every output format.
			if (session.hasPermission(243)) {
				CurrencyEnable1 = 1;
			}
			// The HTML header adds the currency columns and the location column under the same
			// conditions as the row cells. Keep both places in step, or the columns will shift.
			if (rpMode == 1) {
				AppHelper.appendText(sb, "<div  class=\"scrolldiv table-responsive\">"
						+ "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
						+ "<thead>" + "<tr>" + "<th class=\"notaggregateable\" st=\"1\">BID</th><th"
						+ " st=\"0\">"
						+ AppHelper.translate(session, "Batch/Ref") + "</th>" + "<th " + " st=\"4\">"
						+ AppHelper.translate(session, "Date Registered") + "</th>" + "<th" + " st=\"3\">"
						+ AppHelper.translate(session, "Date " + m) + "</th>" + "<th " + " st=\"0\">"
						+ AppHelper.translate(session, session.getSupplierLabel()) + "</th>"
						+ ((CurrencyEnable1 == 1)
								? "<th class=\"aggregateable\" st=\"2\">"
										+ AppHelper.translate(session, "Other Costs") + "</th>" + "<th  "
										+ "class=\"aggregateable\" st=\"2\">"
										+ AppHelper.translate(session, "Purchase Amount") + "</th>" + "<th  "
										+ "class=\"aggregateable\" st=\"2\">"
										+ AppHelper.translate(session, "WHTax") + "</th>" + "<th  "
										+ "class=\"aggregateable\" st=\"2\">"
										+ AppHelper.translate(session, "Paid Amount") + "</th>"
								: empty)
						+ "<th " + " st=\"0\">" + AppHelper.translate(session, session.getWarehouseLabel()) + "</th>"
						+ ((session.getMultiLocationMode() == 1)
								? "<th st=\"0\">" + AppHelper.translate(session, session.getLocationLabel()) + "</th>"
								: empty)
						+ "<th st=\"5\">" + AppHelper.translate(session, "Reg By") + "</th>" + "</tr>"
						+ "</thead>" + "<tbody>");
			}
			// The XML root element opens here, followed by page navigation built from the final
			// sql. It closes after the totals.
			if (rpMode == 2) {
				AppHelper.appendText(sb, "<data>" + AppHelper.buildPageNavXml(session, db, qp, sql));
			}
			if (rpMode == 3) {
				// The JSON object and its records array open here. The array closes in the footer,
				// the currency total keys are appended after recordcount, and the closing brace
				// comes last.
				AppHelper.appendText(sb, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(session, db, qp, sql)
						+ ",\"records\":[");
			}
			// The CSV header row is written once, before any data rows.
			if (rpMode == 8) {
				AppHelper.appendText(sb,
						"BatchID,isProduction,DatePurchased,SupplierID,Supplier,BatchRefNo,WareHouse,OfficeLocation,DateRegistered,UserID,UserStaffName");
				AppHelper.appendText(sb, "\n");
			}
			// Edit and delete links need permission 184, are never shown when deleted records are
			// listed, and also need the row's Editable column to equal 1.
			int canEditDelete = 0;
			int rsEditable = 0;
			if (session.hasPermission(184)) {
				canEditDelete = 1;
			}
			if (showDeleted == true) {
				canEditDelete = 0;
			}
			// Totals are keyed by currency id, and each entry gathers four amount slots across all
			// rows on this page.
			Map totalsByCurrency=new HashMap();
			while (rs.next()) {
				n++;
				if (canEditDelete == 1 && rs.getInt("Editable") == 1) {
					rsEditable = 1;
				} else {
					rsEditable = 0;
				}

				// The defaults are currency key 0 and factor 1. They are used as they stand when
				// the currency permission is missing.
				int tableCurrency = 0;
				float tableCurrValue = 1;
				if (CurrencyEnable1 == 1) {
					// option 1 converts amounts by the row's rate, otherwise totals are kept per batch currency
					switch (currencyOption) {
					// Option 1 multiplies every amount by the row's ToGCRate and leaves all rows
					// under key 0. For example, PurchaseAmount 200 at rate 0.5 adds 100 to slot 2
					// of key 0. Any other option keeps raw amounts grouped by the row's Currency.
					case 1: {
						tableCurrValue = rs.getFloatValue("ToGCRate");
						break;
					}
					default: {
						tableCurrency = rs.getInt("Currency");
						break;
					}
					}
					// A CurrencyTotals entry is created the first time each key is met and reused
					// for later rows with the same key.
					CurrencyTotals total = (CurrencyTotals) totalsByCurrency.get(tableCurrency);
					if (total == null) {
						total = new CurrencyTotals(tableCurrency);
						totalsByCurrency.put(tableCurrency, total);
					}
					// Slots 1 to 4 hold OtherCosts, PurchaseAmount, WHTax and PaidAmount. getTotal
					// uses the same numbers in the totals block below.
					total.addAmount(1, (rs.getDoubleValue("OtherCosts") * tableCurrValue));
					total.addAmount(2, (rs.getDoubleValue("PurchaseAmount") * tableCurrValue));
					total.addAmount(3, (rs.getDoubleValue("WHTax") * tableCurrValue));
					total.addAmount(4, (rs.getDoubleValue("PaidAmount") * tableCurrValue));

				}
				// Each HTML row shows the edit link only for an editable, non-production batch,
				// while the delete link needs editability alone. Amounts use the same factor and
				// currency as the totals, so the cells add up to the summed figures. A payment
				// voucher link follows the paid amount when PaidAmount reads as zero and
				// permission 157 is held.
				if (rpMode == 1) {
					AppHelper.appendText(sb, "" + "<tr>" + "<td>" + rs.getString("ID_") + ((rsEditable == 1) ? (""
							+ ((rs.getInt("isProduction") == 0)
									? ("                   <a " + "href=\"StockIntakeEditBatch.jsp?_durl=1&BatchID="
											+ rs.getString("ID_") + "\"" + " title=\""
											+ "Edit  Batch Stock" + "" + session.getGoodsLabel() + ": " + "BatchID="
											+ rs.getString("ID_") + "\"" + ">"
											+ "                   <i class=\"taskicon fa fa-pencil\"/>"
											+ "                   </a>")
									: empty)
							+ ("<a " + "  href=\"StockIntakeDelBatch?BatchID=" + rs.getString("ID_") + "\"" + "  "
									+ " title=\""
									+ AppHelper.translate(session, "Delete  Batch Stock " + session.getGoodsLabel() + "" + " with") + " BatchID:"
									+ rs.getString("ID_") + "\">"
									+ "                   <i class=\"taskicon red fa fa-times \"  />" + "</a>"))
							: empty)
							+ "\t</td>" + "<td>" + "<a "
							+ "href=\"StockIntakePrinter.jsp?_durl=1&BatchID=" + rs.getString("ID_") + "\"" + " "
							+ "title=\""
							+ ((rs.getInt("isProduction") == 1) ? "Production-Intakes"
									: ("Stock-" + session.getGoodsLabel() + ""))
							+ " - " + AppHelper.escapeXmlAttr(rs.getString("BatchRefNo")) + "\" " + ">" + "" + AppHelper.escapeXmlAttr(rs.getString("BatchRefNo"))
							+ "" + "</a>" + "</td>" + "\t</td>" + "<td>"
							+ AppHelper.formatDateTimeValue(session.timeZoneOffset, session.getDateFormat(),(rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")))
							+ "</td>" + "\t"
							+ "\t<td>"
							+AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(),rs.getString("DatePurchased"), rs.getString("DateRegistered_"))
							+ "</td>" 
							+ "<td><a  "
							+ "href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\"" + " title=\""
							+ AppHelper.translate(session, session.getSupplierLabel()) + " " + AppHelper.translate(session, "Details with") + " ID:" + rs.getString("SupplierID")
							+ "\">" + "" + AppHelper.escapeXmlAttr(rs.getString("SupplierName")) + "" + "</a>" + "</td>"
							+ ((CurrencyEnable1 == 1)
									? ("<td>" + AppHelper.formatAmountWithCurrency((rs.getDoubleValue("OtherCosts") * tableCurrValue),
											session.getCurrencySymbol(tableCurrency)) + "</td>" + "<td>"
											+ AppHelper.formatAmountWithCurrency((rs.getDoubleValue("PurchaseAmount") * tableCurrValue),
													session.getCurrencySymbol(tableCurrency))
											+ "</td>"
											+ "<td>" + AppHelper.formatAmountWithCurrency((rs.getDoubleValue("WHTax") * tableCurrValue),
													session.getCurrencySymbol(tableCurrency))
											+ "</td>"
											+ "<td>" + AppHelper.formatAmountWithCurrency((rs.getDoubleValue("PaidAmount") * tableCurrValue),
													session.getCurrencySymbol(tableCurrency))
											+ ((rs.getLong("PaidAmount") == 0 && session.hasPermission(157))
													? (" <a " + "href=\"PVoucher_Write.jsp?_durl=1&PSI_BatchID="
															+ rs.getString("ID_") + "&SupplierID="
															+ rs.getString("SupplierID") + "" + "\"" + " title=\""
															+ AppHelper.translate(session, "Write Payment Voucher ") + " "
															+ AppHelper.translate(session, session.getGoodsLabel()) + " BatchID:"
															+ rs.getString("ID_") + "\">"
															+ AppHelper.translate(session, "Write Payment Voucher") + "</a>")
													: empty)
											+ "</td>")
									: empty) + "<td>" + AppHelper.escapeXmlAttr(rs.getString("WareHouse")) + "</td>"
							+ ((session.getMultiLocationMode() == 1) ? ("<td>" + AppHelper.escapeXmlAttr(rs.getString("OfficeLocation")) + "</td>")
									: empty)
							+ "<td>" + rs.getString("UserID") + " : " + AppHelper.escapeXmlAttr(session.getStaffName(rs.getInt("UserID"))) + "</td>" + "</tr>");
				}
				// Each row becomes a self-closing Result element. Its text fields pass through
				// escapeXmlAttr, and its amounts are formatted with the currency symbol.
				if (rpMode == 2) {
					AppHelper.appendText(sb, ("<" + "Result" + " SN=\"" + n + "\" " + "BatchID=\""
							+ rs.getString("ID_") + "\" " + "isProduction=\"" + rs.getInt("isProduction") + ""
							+ "\" " + "DatePurchased=\""
							+ AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(),
									rs.getString("DatePurchased"), rs.getString("DateRegistered_"))
							+ "\" " + "SupplierID=\"" + rs.getString("SupplierID") + "\" " + "Supplier=\""
							+ AppHelper.escapeXmlAttr(rs.getString("Supplier")) + "\" " + "BatchRefNo=\""
							+ AppHelper.escapeXmlAttr(rs.getString("BatchRefNo")) + "\" " + "WareHouse=\""
							+ AppHelper.escapeXmlAttr(rs.getString("WareHouse")) + "\" " + "OfficeLocation=\""
							+ AppHelper.escapeXmlAttr(rs.getString("OfficeLocation")) + "\" " + "DateRegistered=\""
							+ AppHelper.formatDateTimeValue(session.timeZoneOffset, session.getDateFormat(), (rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_"))) + "\" "
							+ "UserID=\""
							+ rs.getString("UserID") + "\" " + "UserStaffName=\""
							+ AppHelper.escapeXmlAttr(session.getStaffName(rs.getInt("UserID"))) + "\" "
							+ ((CurrencyEnable1 == 1)
									? ("Currency=\"" + session.getCurrencySymbol(tableCurrency) + "\" " + "OtherCosts=\""
											+ AppHelper.formatAmountWithCurrency((rs.getDoubleValue("OtherCosts") * tableCurrValue), session.getCurrencySymbol(tableCurrency)) + "\" "
											+ "PurchaseAmount=\""
											+ AppHelper.formatAmountWithCurrency((rs.getDoubleValue("PurchaseAmount") * tableCurrValue), session.getCurrencySymbol(tableCurrency)) + "\" "
											+ "WHTax=\"" + AppHelper.formatAmountWithCurrency((rs.getDoubleValue("WHTax") * tableCurrValue), session.getCurrencySymbol(tableCurrency)) + "\" "
											+ "PaidAmount=\""
											+ AppHelper.formatAmountWithCurrency((rs.getDoubleValue("PaidAmount") * tableCurrValue), session.getCurrencySymbol(tableCurrency)) + "\" ")
									: empty)
							+ "/>"));

				}
				// A comma is written before every record except the first (n == 1), which keeps
				// the array valid JSON. Text fields pass through escapeJsonValue.
				if (rpMode == 3) {
					AppHelper.appendText(sb, ((n == 1) ? empty : ",") + ("{" 
							+ "\"SN\":\"" + n + "\" " + ",\"BatchID\":\""
							+ rs.getString("ID_") + "\" " + ",\"isProduction\":\"" + rs.getInt("isProduction") + ""
							+ "\" " + ",\"DatePurchased\":\""
							+ AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(),
									rs.getString("DatePurchased"), rs.getString("DateRegistered_"))
							+ "\" " + ",\"SupplierID\":\"" + rs.getString("SupplierID") + "\" " + ",\"Supplier\":\""
							+ AppHelper.escapeJsonValue(rs.getString("Supplier")) + "\" "
							+ ",\"BatchRefNo\":\"" + AppHelper.escapeJsonValue(rs.getString("BatchRefNo")) + "\" "
							+ ",\"WareHouse\":\"" + AppHelper.escapeJsonValue(rs.getString("WareHouse")) + "\" "
							+ ",\"OfficeLocation\":\"" + AppHelper.escapeJsonValue(rs.getString("OfficeLocation")) + "\" "
							+ ",\"DateRegistered\":\""
							+ AppHelper.formatDateTimeValue(session.timeZoneOffset, session.getDateFormat(),
									(rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")))
							+ "\" " + ",\"UserID\":\""
							+ rs.getString("UserID") + "\" " + ",\"UserStaffName\":\""
							+ AppHelper.escapeJsonValue(session.getStaffName(rs.getInt("UserID"))) + "\" "
							+ ((CurrencyEnable1 == 1)
									? (",\"Currency\":\"" + session.getCurrencySymbol(tableCurrency) + "\" "
											+ ",\"OtherCosts\":\""
											+ AppHelper.formatAmountWithCurrency(
													(rs.getDoubleValue("OtherCosts") * tableCurrValue),
													session.getCurrencySymbol(tableCurrency))
											+ "\" " + ",\"PurchaseAmount\":\""
											+ AppHelper.formatAmountWithCurrency(
													 (rs.getDoubleValue("PurchaseAmount") * tableCurrValue),
													session.getCurrencySymbol(tableCurrency))
											+ "\" " + ",\"WHTax\":\""
											+ AppHelper.formatAmountWithCurrency(
													 (rs.getDoubleValue("WHTax") * tableCurrValue),
													session.getCurrencySymbol(tableCurrency))
											+ "\" " + ",\"PaidAmount\":\""
											+ AppHelper.formatAmountWithCurrency(
													(rs.getDoubleValue("PaidAmount") * tableCurrValue),
													session.getCurrencySymbol(tableCurrency))
											+ "\" ")
									: empty)));
					// The closing brace is appended separately, after the record's fields.
					AppHelper.appendText(sb, ("}"));
				}
				// Text fields pass through escapeCsvValue. When currency is enabled, a currency
				// symbol column and the four amounts follow as plain products, with no amount
				// formatting.
				if (rpMode == 8) {
					AppHelper.appendText(sb, empty + rs.getString("ID_") + "," + rs.getInt("isProduction") + empty + ","
							+ AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), rs.getString("DatePurchased"), rs.getString("DateRegistered_"))
							+ "," + rs.getString("SupplierID") + "," + AppHelper.escapeCsvValue(rs.getString("Supplier")) + ","
							+ AppHelper.escapeCsvValue(rs.getString("BatchRefNo")) + ","
							+ AppHelper.escapeCsvValue(rs.getString("WareHouse")) + ","
							+ AppHelper.escapeCsvValue(rs.getString("OfficeLocation")) + "," + AppHelper.formatDateTimeValue(session.timeZoneOffset, session.getDateFormat(), (rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_"))) + ","
							+ rs.getString("UserID") + "," + AppHelper.escapeCsvValue(session.getStaffName(rs.getInt("UserID")))
							+ ((CurrencyEnable1 == 1) 
									? ("," + session.getCurrencySymbol(tableCurrency) + "," + (rs.getDoubleValue("OtherCosts") * tableCurrValue) + ","
											 + (rs.getDoubleValue("PurchaseAmount") * tableCurrValue)
											+ "," 
											+ (rs.getDoubleValue("WHTax") * tableCurrValue) + ","
													+ (rs.getDoubleValue("PaidAmount") * tableCurrValue))
									: empty));
					AppHelper.appendText(sb, ("\n"));
				}
			}
			// The result set is closed before the footers. Everything after this point uses only
			// n, qp and sql, not rs.
			rs.closeAll();
			// The HTML footer closes the table and adds the page selector and the record count for
			// this page.
			if (rpMode == 1) {
				AppHelper.appendText(sb, ("</tbody>" 
						+ "</table>" + "</div>"));
				AppHelper.appendText(sb, AppHelper.pageSelectDefault(session, db, qp, sql));

				AppHelper.appendText(sb,
						AppHelper.pagerTotalsHtml(session, qp, (AppHelper.translate(session, "Total" ) + " " + AppHelper.translate(session, "Records" )),
								AppHelper.formatCount(n)));
			}
			// The XML record-count Totals element carries an empty Currency attribute, which sets
			// it apart from the amount totals that follow.
			if (rpMode == 2) {
				AppHelper.appendText(sb, ("<" + "Totals" + " Currency=\"\"" + " Name=" + "\"Total Stock-" + session.getGoodsLabel() + "\"" + " Value=\""
						+ AppHelper.formatCount(n) + "\"" + "/>"));
			}
			// recordcount closes the records array. Its value is this page's row count, not the
			// size of the whole result.
			if (rpMode == 3) {
				AppHelper.appendText(sb, ("],\"recordcount\":\"" + n + "\" "));
			}
			if (rpMode == 8) {
				// In headless mode, the CSV gets no record count and no page navigation lines,
				// only the header and the rows.
				if (!session.headlessMode) {
					AppHelper.appendText(sb, ("\n" + "RecordCount:," + n + "\n"));
					AppHelper.appendText(sb, AppHelper.buildPageNavCsv(session, db, qp, sql));
				}
			}
			// A HashMap is iterated, so the order of the currency blocks is not fixed. The cast to
			// BiConsumer is needed because the map is declared raw.
			if (CurrencyEnable1 == 1) {
				totalsByCurrency.forEach((BiConsumer<Integer, CurrencyTotals>) (key, t) -> {
					if (rpMode == 1) {
						// Each HTML totals line shows one slot's sum, formatted with the symbol
						// for that entry's currency id.
						AppHelper.appendText(sb, AppHelper.totalsHtml(session, AppHelper.translate(session, "Sum (Other Costs)"),
								AppHelper.formatAmountWithCurrency(t.getTotal(1), session.getCurrencySymbol(t.getCurrencyId()))));
						
						AppHelper.appendText(sb, 	AppHelper.totalsHtml(session, AppHelper.translate(session, "Sum (Purchase Amount)" ),
										AppHelper.formatAmountWithCurrency(t.getTotal(2), session.getCurrencySymbol(t.getCurrencyId()))));
						
						AppHelper.appendText(sb, AppHelper.totalsHtml(session, AppHelper.translate(session, "Sum (WHTax)" ),
								AppHelper.formatAmountWithCurrency(t.getTotal(3), session.getCurrencySymbol(t.getCurrencyId()))));
						
						AppHelper.appendText(sb, AppHelper.totalsHtml(session, AppHelper.translate(session, "Sum (Paid Amount)"),
								AppHelper.formatAmountWithCurrency(t.getTotal(4), session.getCurrencySymbol(t.getCurrencyId()))));
							
					}
					if (rpMode == 2) {
						// XML totals write the value through formatAmountDigits with 2 digits and
						// put the currency symbol in a separate attribute.
						AppHelper.appendText(sb, ("" + "<" + "Totals" + " " + "   Name=\"Sum (Other Costs)" + "\" " + " Currency=\""
								+ session.getCurrencySymbol(t.getCurrencyId()) + " " + "\" " + " Value=\""
								+ AppHelper.formatAmountDigits(t.getTotal(1), 2)
								+ "\"" + "/> \n"
								+ "<" + "Totals" + " " + "   Name=\"Sum (Purchase Amount)" + "\" "
								+ " Currency=\"" + session.getCurrencySymbol(t.getCurrencyId()) + " " + "\" " + " Value=\""
								+ AppHelper.formatAmountDigits(t.getTotal(2), 2)
								+ "\"" + "/> \n"
								+ "<" + "Totals" + " " + "   Name=\"Sum (WHTax)" + "\" "
								+ " Currency=\"" + session.getCurrencySymbol(t.getCurrencyId()) + " " + "\" " + " Value=\""
								+ AppHelper.formatAmountDigits(t.getTotal(3), 2)
								+ "\"" + "/> \n"
								+ "<" + "Totals" + " " + "   Name=\"Sum (Paid Amount)" + "\" "
								+ " Currency=\"" + session.getCurrencySymbol(t.getCurrencyId()) + " " + "\" " + " Value=\""
								+ AppHelper.formatAmountDigits(t.getTotal(4), 2)
								+ "\"" + "/> \n"));
					}
					if (rpMode == 3) {
						// JSON total keys end in the currency id. Under option 1 every total is
						// keyed 0, for example Sum_Paid_Amount_0. These keys sit beside
						// recordcount, outside the records array.
						AppHelper.appendText(sb, (",\"" + "Sum_Other_Costs" + "_" + t.getCurrencyId() + "\":\""
								+ AppHelper.formatAmountWithCurrency(t.getTotal(1), session.getCurrencySymbol(t.getCurrencyId())) + "\" " + ",\"" + ("Sum_Purchase_Amount" + "_" + t.getCurrencyId() + "\":\""
										+ AppHelper.formatAmountWithCurrency(t.getTotal(2), session.getCurrencySymbol(t.getCurrencyId())) + "\" " + ",\"" + ("Sum_WHTax" + "_" + t.getCurrencyId() + "\":\""
												+ AppHelper.formatAmountWithCurrency(t.getTotal(3), session.getCurrencySymbol(t.getCurrencyId())) + "\" " + ",\"" + ("Sum_Paid_Amount" + "_" + t.getCurrencyId() + "\":\""
														+ AppHelper.formatAmountWithCurrency(t.getTotal(4), session.getCurrencySymbol(t.getCurrencyId())) + "\" ")))));
					}
					if (rpMode == 8) {
						if (!session.headlessMode) {
							// CSV totals are written as "Name_id:," followed by the formatted
							// amount in double quotes, one per line, and are skipped in headless
							// mode.
							AppHelper.appendText(sb, ("" + "" + "Sum_Other_Costs" + "_" + t.getCurrencyId() + ":,\""
									+ AppHelper.formatAmountWithCurrency(t.getTotal(1), session.getCurrencySymbol(t.getCurrencyId())) + "\"" + "\n" + "" + "Sum_Purchase_Amount" + "_"
									+ t.getCurrencyId() + ":,\""
									+ AppHelper.formatAmountWithCurrency(t.getTotal(2), session.getCurrencySymbol(t.getCurrencyId())) + "\"" + "\n" + "" + "Sum_WHTax" + "_" + t.getCurrencyId()
									+ ":,\""
									+ AppHelper.formatAmountWithCurrency(t.getTotal(3), session.getCurrencySymbol(t.getCurrencyId())) + "\"" + "\n" + "" + "Sum_Paid_Amount" + "_" + t.getCurrencyId()
									+ ":,\""
									+ AppHelper.formatAmountWithCurrency(t.getTotal(4), session.getCurrencySymbol(t.getCurrencyId())) + "\"" + "\n"));
						}
					}
					// Each entry's totals are reset once they are written. Setting t to null only
					// clears the lambda parameter.
					t.resetTotals();
					t = null;
				});
				// The map is emptied and its reference dropped after all entries have been
				// written.
				totalsByCurrency.clear();
				totalsByCurrency=null;
			}
			// Closes the XML root element that was opened before the rows.
			if (rpMode == 2) {
				AppHelper.appendText(sb, ("</data>"));
			}
			// Closes the top-level JSON object, after the totals keys.
			if (rpMode == 3) {
				AppHelper.appendText(sb, ("}"));
			}
			break;
		}
		// Modes 4 and 5 leave sb empty. writeOutput is still called with the empty buffer.
		case 4:
		case 5: {

			break;
		}
		default: {
			// The form posts back to this same script. autosubmit is carried as "1" only when the
			// request has text for it, and the form id is the script name plus a fixed suffix.
			AppHelper.appendFormStart(sb, session, scriptName, new String[] { "autosubmit",
					(AppHelper.hasText(AppHelper.getParamValue0(request, "autosubmit")) ? "1" : empty), "id",
					(scriptName + "Stockintakeviewform") });
			AppHelper.writeHiddenFilters(request, sb, session);
			// The DateRegistered radio is always checked on render, whatever DateObject the
			// request holds. The second option's label uses the type label m.
			AppHelper.appendCategoryPickerWithValue(sb, session,
					(AppHelper.translate(session, "Date" ) + " " + AppHelper.translate(session, "parameter" ) + " " + AppHelper.translate(session, "to" ) + " "
							+ AppHelper.translate(session, "use" )),
					("<input rbig=\"1\" " + "type=\"radio\" " + "name=\"DateObject\" value=\"DateRegistered\" "
							+ " checked  " + "  " + "/>Date Registered &nbsp;&nbsp;&nbsp;&nbsp;"
							+ "<input rbig=\"1\" " + "type=\"radio\" " + "name=\"DateObject\" value=\"DatePurchased\" "
							+ " " + "/>Date " +m 
							));
			// The currency, location, warehouse, batch ID, reference and supplier fields are
			// filled from the matching request parameters when present, and are empty otherwise.
			AppHelper.appendCurrencySelector(sb, session,
					(AppHelper.isPresent(AppHelper.getParamValue0(request, "Currency")) ? AppHelper.getParamValue(request, "Currency")
							: empty));
			AppHelper.appendLocationPicker(sb, session,
					(AppHelper.isPresent(AppHelper.getParamValue0(request, "LocationID")) ? AppHelper.getParamValue(request,
							"LocationID") : empty),
					true);
			AppHelper.appendPickerField(sb, session, "warehousepicker", "WareHouseID",
					(AppHelper.isPresent(AppHelper.getParamValue0(request, "WareHouseID")) ? AppHelper.getParamValue(request,
							"WareHouseID") : empty),
					AppHelper.translate(session, session.getWarehouseLabel()), new String[] {});
			AppHelper.appendTextField(sb, session, "ID",
					(AppHelper.isPresent(AppHelper.getParamValue0(request, "ID")) ? AppHelper.getParamValue(request, "ID") : empty),
					AppHelper.translate(session, "Batch" ) + "-ID" );
			AppHelper.appendTextField(sb, session, "BatchRefNo",
					(AppHelper.isPresent(AppHelper.getParamValue0(request, "BatchRefNo"))
							? AppHelper.getParamValue(request, "BatchRefNo")
							: empty),
					AppHelper.translate(session, "Batch/Ref-No" ));

			AppHelper.appendPickerField(sb, session, "supplierpicker", "SupplierID",
					(AppHelper.isPresent(AppHelper.getParamValue0(request, "SupplierID")) ? AppHelper.getParamValue(request,
							"SupplierID") : empty),
					(AppHelper.translate(session, session.getSupplierLabel() )), new String[] {});
			// The user picker always starts empty, even when the request carries a UserID.
			AppHelper.appendPickerField(sb, session, "userpicker", "UserID", empty,
					(AppHelper.translate(session, session.getUserLabel()) + "-ID"), new String[] {});
			// The ShowDeleted select always starts on 0, actual records. Picking 1 lists deleted
			// records and hides the edit and delete links.
			AppHelper.appendCategoryPickerWithValue(sb, session, AppHelper.translate(session, "Records to show" ),
					("<select class=\"form-control\" " + "name=\"ShowDeleted\">" + "<option value=\"0\" "
							+ " selected " + ">"
							+ AppHelper.translate(session, "Actual Records" ) + "</option>"
							+ "<option value=\"1\" "
							+ " " + ">"
							+ AppHelper.translate(session, "Deleted Records" ) + "</option>" + "</select>"));

			AppHelper.dataSearchBoxWithMode(sb, session, scriptName, 4);
			break;
		}
		}
		// Every branch reaches this one call, which passes the page title, the filled buffer and
		// rpMode.
		AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "View Stock " + session.getGoodsLabel()), sb, rpMode);
	}

	// Returns the servlet's own name as its info string.
	@Override
	public String getServletInfo() {
		return "StockIntakeViewBatch";
	}

}
