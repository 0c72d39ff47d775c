/*
 * Reports the best or worst selling sale items, grouped by item type, either as one table or as
 * one table per office location. With rpMode 1 to 3, renderPage reads the filters from the request
 * into a shared map and calls buildTable once or for each location. It skips any location whose
 * table comes back null because there were no rows. rpMode 4 and 5 produce no body. Any other
 * rpMode shows the search form, whose RSType, Limit, IType and DateObject fields feed the report.
 * buildTable also writes LocationID into the shared map, so each per-location call overwrites the
 * previous value.
 */
package app.sales;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

/**
 * Servlet implementation class ItemPerformanceLocationServlet
 */
@WebServlet(name = "Sales_ItemPerformanceLocation", urlPatterns = { "/Sales_ItemPerformanceLocation",
		"/Sales_ItemPerformanceLocation.jsp" })
public class ItemPerformanceLocationServlet extends BaseServlet {

	// retrOpt picks the sort order and reSource picks the item source: 0 for all items, 1 for
	// products, 2 for services. The method returns null when the query yields no rows, and
	// otherwise the complete HTML table.
	public StringBuilder buildTable(final DbConnector db, final SessionSettings settings, final Map<String, String> params,
			final int reSource, final int retrOpt, final int limit, final String locationID) {
		final StringBuilder buffer = new StringBuilder();
		// Any retrOpt outside 0 to 5 keeps this default, which is the same as case 1.
		String orderBy = "`Event` desc,`Value` desc";
		switch (retrOpt) {
		// Cases 0 to 2 sort descending by quantity, event count or amount. Cases 3 to 5 give the
		// ascending counterparts. These match the Retrieval Mode options in the form.
		case 0:
			orderBy = "`Value` desc,`Event` desc";
			break;
		case 1:
			orderBy = "`Event` desc,`Value` desc";
			break;
		case 2:
			orderBy = "`Amount` desc,`Value` desc";
			break;
		case 3:
			orderBy = "`Value` asc,`Event` asc";
			break;
		case 4:
			orderBy = "`Event` asc,`Value` asc";
			break;
		case 5:
			orderBy = "`Amount` asc,`Value` asc";
			break;
		default:
			break;
		}

		AppHelper.appendHtml(buffer,
				"<table class=\" table table-condensed table-striped table-hover\" ><thead><tr><th st=\"0\">Type-ID</th><th st=\"0\">"
						+ AppHelper.translate(settings, "Name") + "</th>"
						+ "<th st=\"1\" >" + AppHelper.translate(settings, "Qty") + "</th>" + "<th st=\"2\"> "
						+ AppHelper.translate(settings, "Amount") + "</th>" + "<th st=\"1\" >"
						+ AppHelper.translate(settings, "Event") + "</th>" + "</tr>" + "</thead>" + "<tbody>");

		String sql = "";
		// An empty locationID leaves the map as it is, which keeps any LocationIDs entry set by
		// the caller.
		if (!locationID.isEmpty()) {
			params.put("LocationID", locationID);
		}
		switch (reSource) {
		case 0:
			// Event counts item rows, and Value sums Qty. Amount sums Qty × (UnitPriceA −
			// ItemDiscount) × ToGCRate. For example, Qty 2, price 50, discount 5 and rate 1.5 give
			// 2 × 45 × 1.5 = 135.
			sql = "SELECT  count(*) as `Event` ,sum(`Qty`) as `Value` "
					+ ",sum(`Qty`*(`UnitPriceA`-`ItemDiscount`)*`ToGCRate`) as `Amount` " + ",`TypeID` ,`Name` " + "from "
					+ DefaultReport.buildInvoiceItemsUnionQuery(params, settings) + " group by `TypeID` order by " + orderBy
					+ " limit " + limit;
			break;
		case 1:
			// Unlike case 0, no FROM keyword is written here. The text from
			// buildProductItemsDetailQuery follows the column list directly, and PID serves as the
			// TypeID.
			sql = "SELECT  count(*) as `Event` ,sum(`Qty`) as `Value` "
					+ ",sum(`Qty`*(`UnitPriceA`-`ItemDiscount`)*`invoice`.`ToGCRate`) as `Amount` "
					+ ", `PID` as `TypeID` ,`products`.`Name`   "
					+ DefaultReport.buildProductItemsDetailQuery(false, false, false, false, params, settings)
					+ " group by `TypeID` order by " + orderBy + " limit " + limit;
			break;
		case 2:
			// Service items use ServiceID as the TypeID, and their FROM part comes from
			// buildServiceItemsQuery in the same way.
			sql = "SELECT  count(*) as `Event` ,sum(`Qty`) as `Value` "
					+ ",sum(`Qty`*(`UnitPriceA`-`ItemDiscount`)*`ToGCRate`) as `Amount` "
					+ ", `ServiceID` as `TypeID` ,`services`.`Name`  "
					+ DefaultReport.buildServiceItemsQuery(false, false, false, false, params, settings)
					+ " group by `TypeID` order by " + orderBy + " limit " + limit;
			break;
		default:
			break;
		}
		// nu becomes 1 once any row is read. It decides between returning the table and returning
		// null. A limit of 0 returns no rows and so gives null.
		int nu = 0;
		final ResultSetWrapper rs = db.query(sql);
		while (rs.next()) {
			nu = 1;
			AppHelper
					.appendHtml(buffer,
							"<tr><td>" + rs.getString("TypeID") + "</td>" + "<td>" + rs.getString("Name") + "</td>"
									+ "<td>" + AppHelper.formatAmount(rs.getRoundedDouble("Value")) + "</td>"
									+ "<td>" + AppHelper.formatAmountHtml(rs.getRoundedDouble("Amount"), settings.getCurrencyHtmlEntity())+ "</td>"
									+ "<td>" + rs.getString("Event") + "</td>" + "</tr>");
		}
		rs.refreshRows();

		AppHelper.appendHtml(buffer, "</tbody></table>");
		// The closing tags are appended even when null is returned, but that buffer is then
		// discarded.
		if (nu != 0) {
			return buffer;
		} else {
			return null;
		}
	}

	@Override
	public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnector db,
			final SessionSettings settings) {
		AppHelper.checkSession(request, response, settings, db);
		AppHelper.checkModuleAccess(request, settings, db, "146", true);
		final String baseUrl = AppHelper.getScriptName(request);

		String message = "";

		final StringBuilder headerBuffer = new StringBuilder();
		final int rpMode = AppHelper.getIntParam(request, "rpMode");
		switch (rpMode) {

		// Cases 1, 2 and 3 fall through to the same report code.
		case 1:

		case 2:

		case 3:

			// build search criteria
			final String startDate = AppHelper.startDate(request, settings);
			final String stopDate = AppHelper.stopDate(request, settings);
			final String location = AppHelper.locationFilter(request, settings, db);

			// Only DateTime or DateTimeWritten is accepted from the request. Any other value keeps
			// the DateTime default.
			String dateObject = "DateTime";
			if (AppHelper.isNotBlank(AppHelper.requestValue(request, "DateObject"))) {
				final String requestedDate = AppHelper.getRequestText(request, "DateObject");
				if ("DateTime".equals(requestedDate) || "DateTimeWritten".equals(requestedDate)) {
					dateObject = requestedDate;
				}
			}
			String productID = "";
			String categoryID = "";
			String CategoryName = "";
			if (AppHelper.isPresent(AppHelper.requestValue(request, "CategoryID"))) {
				categoryID = AppHelper.getRequestText(request, "CategoryID");
			}
			// The ClassID value is held in CategoryName and stored under the key ClassID.
			if (AppHelper.isPresent(AppHelper.requestValue(request, "ClassID"))) {
				CategoryName = AppHelper.getRequestText(request, "ClassID");
			}

			final Map<String, String> params = new HashMap<String, String>();

			if (AppHelper.isNotBlank(categoryID)) {
				params.put("CategoryID", categoryID);
			}
			if (AppHelper.isNotBlank(CategoryName)) {
				params.put("ClassID", CategoryName);
			}
			if (AppHelper.isNotBlank(startDate)) {
				params.put("startDate", startDate);
			}
			if (AppHelper.isNotBlank(stopDate)) {
				params.put("stopDate", stopDate);

			}
			// dateObject is never blank at this point, so DateObject is always put into the map.
			if (AppHelper.isNotBlank(dateObject)) {
				params.put("DateObject", dateObject);
			}

			// IType becomes reSource, RSType becomes retrOpt and Limit becomes limit, all matching
			// the form's field names.
			final int reSource = AppHelper.getAbsIntParam(request, "IType");
			final int retrOpt = AppHelper.getAbsIntParam(request, "RSType");
			final int limit = AppHelper.getAbsIntParam(request, "Limit");
			// With a location filter, each location gets its own column inside one row div. The
			// filter is reduced to numeric IDs by toIdList and further limited by the allowed
			// locations.
			if (AppHelper.isNotBlank(location)) {
				AppHelper.appendHtml(headerBuffer, "<div class=\"row\">");
				String sql = " select `ID`, `Name`  from `off_locations` where `ID`>0 " + " and `ID` in ("
						+ toIdList(location) + ")";
				if (AppHelper.isNotBlank(settings.allowedLocations)) {
					sql += " and `ID` in (" + settings.allowedLocations + ")";
				}
				final ResultSetWrapper rs = db.query(sql);
				while (rs.next()) {
					// A location whose table is null is left out together with its heading.
					final StringBuilder table = buildTable(db, settings, params, reSource, retrOpt, limit, rs.getString("ID"));
					if (table != null) {
						AppHelper.appendHtml(headerBuffer, "<div class=\"col-sm-4 col-md-3\" ><h3>" + rs.getString("Name")
								+ "</h3>");
						AppHelper.appendBuilder(headerBuffer, table);
						AppHelper.appendHtml(headerBuffer, "</div>");
					}
				}
				rs.refreshRows();
				AppHelper.appendHtml(headerBuffer, "</div>");
			} else {
				// Without a location filter, the allowed locations go in as LocationIDs and a
				// single table covers them all.
				if (AppHelper.isNotBlank(settings.allowedLocations)) {
					params.put("LocationIDs", settings.allowedLocations);
				}
				final StringBuilder table = buildTable(db, settings, params, reSource, retrOpt, limit, "");
				if (table != null) {
					AppHelper.appendBuilder(headerBuffer, table);
				}
			}

			break;
		case 4:

		case 5:

			break;
		default:

			// The option values 0 to 5 and 0 to 2 correspond to the retrOpt and reSource cases in
			// buildTable. Limit is offered with a default of 50.
			AppHelper.searchBox(headerBuffer, settings, baseUrl);
			AppHelper.appendLabeledField(headerBuffer, settings, AppHelper.translate(settings, "Retrieval Mode"),
					"<select class=\"form-control\" name=\"RSType\">" + "<option value=\"0\" >"
							+ AppHelper.translate(settings, "Top by Qty") + "</option>" + "<option value=\"1\" >"
							+ AppHelper.translate(settings, "Top by Event") + "</option>" + "<option value=\"2\" >"
							+ AppHelper.translate(settings, "Top by Amount") + "</option>" + "<option value=\"3\" >"
							+ AppHelper.translate(settings, "Least by Qty") + "</option>" + "<option value=\"4\" >"
							+ AppHelper.translate(settings, "Least by Event") + "</option>" + "<option value=\"5\" >"
							+ AppHelper.translate(settings, "Least by Amount") + "</option>" + "</select>" + "");
			AppHelper.appendLabeledInput(headerBuffer, settings, "Limit", "50",
					AppHelper.translate(settings, "Limit"));

			AppHelper.appendLabeledField(headerBuffer, settings, AppHelper.translate(settings, "Item Type"),
					"<select class=\"form-control\" name=\"IType\">" + "<option value=\"0\" >"
							+ AppHelper.translate(settings, "All") + "</option>" + "<option value=\"1\" >"
							+ settings.getProductLabel() + "</option>" + "<option value=\"2\" >"
							+ settings.getServiceLabel() + "</option>" + "</select>" + "");

			AppHelper.addLocationField(headerBuffer, settings, true);

			// The category and class pickers appear only when the UseProductsAttributes setting is
			// 1.
			if (settings.getSettingInt("UseProductsAttributes") == 1) {

				AppHelper.writeProductCategory(headerBuffer, baseUrl, settings);
				AppHelper.writeProductClass(headerBuffer, baseUrl, settings);
			}
			AppHelper.appendDefaultDateRange(headerBuffer, settings);

			// The checked DateTime radio button matches the fallback used when DateObject is
			// absent or not allowed.
			AppHelper.appendLabeledField(headerBuffer, settings,
					AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "parameter") + " "
							+ AppHelper.translate(settings, "to") + " " + AppHelper.translate(settings, "use"),
					"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked "
							+ "   />" + AppHelper.translate(settings, "Value") + " "
							+ AppHelper.translate(settings, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
							+ "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />"
							+ AppHelper.translate(settings, "Date") + " " + AppHelper.translate(settings, "Written")
							+ " \n");

			AppHelper.appendStockFilter(headerBuffer, settings, baseUrl, 0);

			break;
		}

		// With untranslated labels and a sales label of "Sales", the title reads "View Sales Items
		// Performance".
		AppHelper.writeOutput(request, response, db, settings,
				AppHelper.translate(settings, "View") + " " + AppHelper.translate(settings, settings.getSalesLabel())
						+ " Items Performance",
				headerBuffer, rpMode);
	}

	// Keeps only the comma-separated parts that are optionally signed integers after trimming,
	// joined with commas. " 3, x,-2,," gives "3,-2". If nothing survives, "0" is returned, so the
	// IN list stays valid and, together with ID>0, matches no location.
	private static String toIdList(final String value) {
		final StringBuilder ids = new StringBuilder();
		for (final String part : value.split(",")) {
			final String id = part.trim();
			if (id.matches("-?\\d+")) {
				if (ids.length() > 0) {
					ids.append(',');
				}
				ids.append(id);
			}
		}
		return ids.length() > 0 ? ids.toString() : "0";
	}

	/**
	 * @see Servlet#getServletInfo()
	 */
	public String getServletInfo() {
		return "Sales_ItemPerformanceLocation";
	}

}
