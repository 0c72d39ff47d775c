/*
 * Serves a warehouse-picker popup with the same mode layout as the user picker: any rpMode other
 * than 1 to 5 renders a search form, and modes 1 to 3 run a paged query over enabled warehouses.
 * Mode 1 emits a clickable HTML table, mode 2 an XML document, and mode 3 appends nothing, while
 * modes 4 and 5 leave the fragment empty. Filters on ID, name and location are gathered into a
 * criteria map that DefaultReport.buildWareHouseWhereClause turns into the statement body after
 * the pager's select hint. A running row counter feeds the serial numbers and the page totals.
 */
package app.warehouse;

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

@WebServlet(name = "Whou_PopJS", urlPatterns = { "/Whou_PopJS", "/Whou_PopJS.jsp" })
public class WarehousePopServlet extends BaseServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
			SessionSettings settings) {
		AppHelper.checkSession(request, response, settings, db);

		String servletName = AppHelper.getScriptName(request);
		String dropdownHtml = "";
		StringBuilder contentFragment = new StringBuilder();

		int mode = AppHelper.getIntParam(request, "rpMode");
		switch (mode) {
		default:
			// The form targets Whou_PopJS.jsp, one of this servlet's own URL patterns, so
			// submitted searches come back into renderPage.
			AppHelper.popupSearchBox(contentFragment, settings, "warehousepicker", "warehousepop", "Whou_PopJS.jsp");
			AppHelper.appendHiddenInput(contentFragment, settings, "ID",
					AppHelper.translate(settings, settings.getWareHouseLabel()) + "-ID");
			// The code string "100" is passed again to locationFilterValue in the search branch,
			// pairing the form's location field with the filter.
			AppHelper.addLocationOnChange(contentFragment, settings, "100");
			AppHelper.appendHiddenInput(contentFragment, settings, "Name", AppHelper.translate(settings, "Name"));
			AppHelper.searchFormFooter(contentFragment, settings);

			break;

		case 1:
		case 2:
		case 3:
			String locationRaw = AppHelper.locationFilterValue(request, settings, db, "100");
			String warehouseId = "";
			// Fields are read only when present; missing ones stay empty and the isNotBlank checks
			// below keep them out of the criteria.
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) {
				warehouseId = AppHelper.getParam(request, "ID");
			}
			String warehouseName = "";
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Name"))) {
				warehouseName = AppHelper.getParam(request, "Name");
			}

			Map<String, String> criteria = new HashMap<>();
			if (AppHelper.isNotBlank(warehouseId)) {
				criteria.put("WareHouseID", warehouseId);
			}
			if (AppHelper.isNotBlank(locationRaw)) {
				criteria.put("LocationID", locationRaw);
			}
			if (AppHelper.isNotBlank(settings.allowedLocations)) {
				criteria.put("LocationIDs", settings.allowedLocations);
			}
			if (AppHelper.isNotBlank(warehouseName)) {
				criteria.put("WareHouse", warehouseName);
			}
			// WareHouseEnabled is always added, so only enabled warehouses are listed even with no
			// other filter.
			criteria.put("WareHouseEnabled", "1");

			QueryInfo queryInfo = AppHelper.createPager(request, settings);
			// The limit clause follows the built statement directly; unlike the user picker, no
			// ORDER BY is appended here.
			String baseQuery = "SELECT " + queryInfo.selectHint() + DefaultReport.buildWareHouseWhereClause(criteria);
			baseQuery += " " + queryInfo.limitClause;
			ResultSetWrapper rs = db.query(baseQuery);

			int idx = 0;
			if (mode == 1) {
				AppHelper.appendString(contentFragment, "<div  class=\"scrolldiv table-responsive\">"
						+ "<table class=\"advtablesorter table table-condensed table-striped table-hover warehousepoptable\" >"
						+ "<thead><tr><th st=\"1\">ID</th><th st=\"0\">" + AppHelper.translate(settings, "Name")
						+ "</th>" + "<th st=\"0\">" + AppHelper.translate(settings, settings.getOfficeLocationLabel())
						+ "</th>" + "</tr>" + "</thead>" + "<tbody>");
			}
			if (mode == 2) {
				// The XML root also carries a translated WareHouse label and the raw multi-office
				// setting in MO.
				AppHelper.appendString(contentFragment,
						"<data>" + AppHelper.buildPageNavXml(settings, db, queryInfo, baseQuery)
								+ "<WareHouseLabel>" + AppHelper.translate(settings, "WareHouse") + "</WareHouseLabel>" + "<MO>"
								+ settings.getMultiOfficeLocation() + "</MO>");
			}
			while (rs.next()) {
				idx++;
				if (mode == 1) {
					// Clicking a row hands it to the client-side warehousepicker; the three cells
					// follow the header order of ID, Name and office location.
					AppHelper.appendString(contentFragment,
							"<tr onclick=\"pU.warehousepicker.setSelectedValue_Hide(this)\"  class=\"link \">        \t\t <td>"
									+ rs.getString("ID") + "</td>" + "<td>" + AppHelper.escapeHtml(rs.getString("Name")) + "</td>" + "<td>"
									+ AppHelper.escapeHtml(rs.getString("OfficeLocation")) + "</td>" + "</tr>");
				}
				if (mode == 2) {
					// XML rows also carry LocationID, which the HTML table does not show, and SN
					// starts at 1 because idx is incremented first.
					AppHelper.appendString(
							contentFragment,
							"<Result SN=\"" + idx + "\" " + "ID=\"" + rs.getString("ID")
									+ "\" " + "OfficeLocation=\""
									+ AppHelper.escapeXml(rs.getString("OfficeLocation")) + "\" "
									+ "Name=\"" + AppHelper.escapeXml(rs.getString("Name")) + "\" "
									+ "LocationID=\"" + rs.getString("LocationID") + "\" "
									+ "/>\t");
				}
			}
			rs.refreshRows();
			// The totals count only the rows of this page, since idx counts the rows the limited
			// query returned.
			if (mode == 1) {
				AppHelper.appendString(contentFragment, "</tbody></table></div>");
				AppHelper.appendString(contentFragment,
						AppHelper.pageSelectDefault(settings, db, queryInfo, baseQuery));
				AppHelper.appendString(contentFragment,
						AppHelper.pagerTotalsHtml(settings, queryInfo,
								AppHelper.translate(settings, "Total") + " "
										+ AppHelper.translate(settings, "Records"),
								AppHelper.formatCount(idx)));

			}
			if (mode == 2) {
				// The Totals element closes the <data> root opened before the loop.
				AppHelper.appendString(contentFragment,
						"<Totals TotalWareHouses=\"" + AppHelper.formatCount(idx) + "  \"/>" + "</data>");
			}

			break;

		case 4:

			break;

		case 5:
			break;
		}

		// Every branch, including the empty ones, reaches writeOutput with the fragment and its
		// mode.
		AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, ""), contentFragment, mode,
				1);
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Whou_PopJS";
	}

}
