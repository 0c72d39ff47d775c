/*
 * Serves a popup picker for choosing a service. With no search mode it renders a search form with
 * ID, Price, Name and Description fields, plus a location selector and custom-field inputs when
 * enabled. Modes 1 and 2 read those fields into a filter map, always restricted to Status 1, and
 * run one paged query through the shared report builder. Mode 1 returns an HTML table whose rows
 * call the picker's selection script when clicked, and mode 2 returns the same rows as XML Result
 * elements. Mode 3 runs the query but appends no rows.
 */
package app.servicereq;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Admin_ServPopJS", urlPatterns = {"/Admin_ServPopJS", "/Admin_ServPopJS.jsp"})
public class ServicePickerServlet extends BaseServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
		AppHelper.checkSession(request, response, session, db);
		String scriptName = AppHelper.getScriptName(request);
		String sqlItem = "";
		StringBuilder sbOutput = new StringBuilder();
		int rpMode = AppHelper.getIntParam(request, "rpMode");
		switch (rpMode) {
		case 1:
		case 2:
		case 3: {
			String[] exportCol = null;
			String[] exportDataType = null;
			String locationOptional = "";
			// The location filter is applied only for multi-office setups; "-1" is the default
			// handed to the helper when no location is chosen.
			if (session.isMultiOfficeLocation()) {
				locationOptional = AppHelper.locationFilterValue(request, session, db, "-1");
			}
			String dIID = "";
			// Each search field is copied only when its parameter is present, and blank values are
			// left out of the filter map below.
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) {
				dIID = AppHelper.getRequestText(request, "ID");
			}
			String dPrice = "";
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Price"))) {
				dPrice = AppHelper.getRequestText(request, "Price");
			}
			String dSearch = "";
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Name"))) {
				dSearch = AppHelper.getRequestText(request, "Name");
			}
			String descr = "";
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Description"))) {
				descr = AppHelper.getRequestText(request, "Description");
			}
			Map<String, String> dataFilter = new HashMap<String, String>();
			// Status 1 is always in the filter, so only active services are ever offered in the
			// picker.
			dataFilter.put("Status", "1");
			if (AppHelper.isNotBlank(dIID)) {
				dataFilter.put("ID", dIID);
			}
			if (AppHelper.isNotBlank(dPrice)) {
				dataFilter.put("Price", dPrice);
			}
			if (AppHelper.isNotBlank(dSearch)) {
				dataFilter.put("Name", dSearch);
			}
			if (AppHelper.isNotBlank(descr)) {
				dataFilter.put("Description", descr);
			}
			if (AppHelper.isNotBlank(locationOptional)) {
				dataFilter.put("LocationIDOpt", locationOptional);
			}
			QueryInfo queryInfo = AppHelper.createPager(request, session);
			// The pager's select hint leads the statement, the custom-field clause is appended
			// next, and the limit clause goes last so it pages the fully filtered result.
			sqlItem = "SELECT " + queryInfo.selectHint() + DefaultReport.buildServiceQuery(dataFilter);
			sqlItem += AppHelper.buildCustomFieldClause("services", 4, null, request, sbOutput, session, db);
			sqlItem += " " + queryInfo.limitClause;
			ResultSetWrapper servicesRS = db.query(sqlItem);
			int iR = 0;
			AppHelper.computeTotals(session, db, queryInfo, sqlItem);
			boolean hasCustom = AppHelper.hasVisibleCustomFields("services", 55, null, request, sbOutput, session, db);
			if (rpMode == 1) {
				AppHelper.appendString(sbOutput, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover servicepoptable\" ><thead><tr><th st=\"1\">ID</th><th st=\"0\">" + AppHelper.translate(session, "Name") + "</th>"
						+ "<th st=\"2\">" + AppHelper.translate(session, "Price") + "</th>");
				if (hasCustom) {
					// The returned arrays are parallel: index 0 holds the custom column names and
					// index 1 their data types, and the row loop reads both by the same column
					// index.
					String[][] customFields = AppHelper.customFieldHeaders("services", 52, null, request, sbOutput, session, db);
					exportCol = customFields[0];
					exportDataType = customFields[1];
				}
				AppHelper.appendString(sbOutput,
						""
								+ ((session.isMultiOfficeLocation()) ? "<th  title=\"" + AppHelper.translate(session, session.getOfficeLocationLabel()) + " -ID\" st=\"0\">" + AppHelper.translate(session, "LID") + "</th>" : "")
								+ "</tr>"
								+ "</thead>"
								+ "<tbody>");
			}
			if (rpMode == 2) {
				AppHelper.appendString(sbOutput, "<data>" + AppHelper.pagerXml(session, db, queryInfo, sqlItem));
				if (hasCustom) {
					String[][] customFields = AppHelper.customFieldHeaders("services", 51, null, request, sbOutput, session, db);
					exportCol = customFields[0];
					exportDataType = customFields[1];
				}
			}
			// In multi-office mode, each row triggers an extra query for a location-specific
			// price; when one exists for the session's location it replaces the base price, and
			// any failure there leaves the base price in place.
			boolean isMulti = session.isMultiOfficeWithLocations();
			while (servicesRS.next()) {
				iR++;
				double finalPrice = servicesRS.getRoundedDouble("Price");
				if (isMulti) {
					try {
						sqlItem = "select `Price` from `services_price_loc`  where `ServiceID`=" + servicesRS.getString("ID") + "" + " and `LocationID`=" + session.getLocationId() + " ";
						ResultSetWrapper servicespriceRS = db.query(sqlItem);
						if (servicespriceRS.next()) {
							finalPrice = servicespriceRS.getRoundedDouble("Price");
						}
						servicespriceRS.refreshRows();
					} catch (Exception ignored) {
					}
				}
				if (rpMode == 1) {
					AppHelper.appendString(sbOutput, ""
							+ "<tr onclick=\"pU.servicepicker.setSelectedValue_Hide(this)\" class=\"link R_" + servicesRS.getString("ID") + "\">"
							+ "        \t\t <td>" + servicesRS.getString("ID") + "</td>"
							+ "<td>" + AppHelper.escapeHtmlNumeric(servicesRS.getString("Name")) + "</td>"
							+ "<td>" + AppHelper.formatMoneyWithSymbol(finalPrice, session.getCurrencyHtmlEntity()) + "</td>");
					if (hasCustom) {
						for (int tCol = 0, tl = AppHelper.arrayLength(exportCol); tCol < tl; tCol++) {
							String exValue = "";
							// DATETIME columns are reformatted with the session's time-zone offset
							// and date format; other types keep the raw column text.
							if (AppHelper.equalsIgnoreCaseSafe(exportDataType[tCol], "DATETIME")) {
								exValue = AppHelper.formatDatePatternValue(session.timeZoneOffset, session.getDateFormat(), servicesRS.getString(exportCol[tCol]));
							} else {
								exValue = servicesRS.getString(exportCol[tCol]);
							}
							// BOOL values become icons: exactly "1" shows a check mark, and
							// anything else, including "0", shows a cross.
							if (exportDataType[tCol].equals("BOOL")) {
								if (exValue.equals("1")) {
									exValue = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
								} else {
									exValue = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\"/>";
								}
							}
							AppHelper.appendString(sbOutput, "<td header=\"" + exportCol[tCol] + "\" type=\"" + exportDataType[tCol] + "\" >" + exValue + "</td>");
						}
					}
					// The location column appears only in multi-office mode, and a LocationID of 0
					// is shown as an empty cell.
					AppHelper.appendString(sbOutput,
							((session.isMultiOfficeLocation()) ? "<td>" + ((servicesRS.getInt("LocationID") != 0) ? servicesRS.getString("LocationID") : "") + "</td>" : "")
									+ "</tr>");
				}
				if (rpMode == 2) {
					// The Price attribute is read from the base services row, so a
					// location-specific price found above appears only in the HTML table, not in
					// this XML.
					AppHelper.appendString(sbOutput, "<Result SN=\"" + (iR) + "\" "
							+ "Scriptname=\"" + scriptName + "\" "
							+ "ID=\"" + servicesRS.getString("ID") + "\" "
							+ "Currency=\" " + session.getCurrencyHtmlEntity() + "  \" \n"
							+ "Price=\"" + servicesRS.getString("Price") + "\" "
							+ "Name=\"" + AppHelper.escapeHtmlNumeric(servicesRS.getString("Name")) + "\" "
							+ "Description=\"" + AppHelper.escapeHtmlNumeric(servicesRS.getString("Description")) + "\" "
							+ ">");
					if (hasCustom) {
						for (int tCol = 0, tl = AppHelper.arrayLength(exportCol); tCol < tl; tCol++) {
							String exValue = "";
							if (AppHelper.equalsIgnoreCaseSafe(exportDataType[tCol], "DATETIME")) {
								exValue = AppHelper.formatDatePatternValue(session.timeZoneOffset, session.getDateFormat(), servicesRS.getString(exportCol[tCol]));
							} else {
								exValue = servicesRS.getString(exportCol[tCol]);
							}
							AppHelper.appendString(sbOutput, "<AFD header=\"" + exportCol[tCol] + "\" type=\"" + exportDataType[tCol] + "\">" + exValue + "</AFD>");
						}
					}
					AppHelper.appendString(sbOutput, "</Result>\t");
				}
			}
			if (rpMode == 1) {
				AppHelper.appendString(sbOutput, "</tbody></table></div>");
				// The record total is the number of rows on this page, counted in iR and formatted
				// with the money formatter; 25 rows are therefore shown through formatMoney(25.0)
				// rather than as a plain integer.
				AppHelper.appendString(sbOutput, AppHelper.pageSelectDefault(session, db, queryInfo, sqlItem));
				AppHelper.appendString(sbOutput, AppHelper.pagerTotalsHtml(session, queryInfo,
						AppHelper.translate(session, "Total") + " " + AppHelper.translate(session, "Records"),
						AppHelper.formatMoney((double) (iR))));
			}
			if (rpMode == 2) {
				AppHelper.appendString(sbOutput, "<Totals TotalServices=\" " + AppHelper.formatMoney((double) (iR)) + "\"/>"
						+ "</data>");
			}
			servicesRS.refreshRows();
		}
			break;
		case 4:
			break;
		case 5:
			break;
		default: {
			// The default mode builds the search popup that submits back to Admin_ServPopJS.jsp,
			// where the chosen mode returns the results.
			AppHelper.popupSearchBox(sbOutput, session, "servicepicker", "servicepop", "Admin_ServPopJS.jsp");
			boolean hasCustomSearch = AppHelper.hasVisibleCustomFields("services", 22, null, request, sbOutput, session, db);
			if (hasCustomSearch) {
				AppHelper.appendString(sbOutput, "<div class=\"col-xs-12 fixedscrolldiv\"><div class='addfieldsearchdivs col-sm-6'>");
			}
			AppHelper.appendHiddenInput(sbOutput, session, "ID", AppHelper.translate(session, session.getServiceLabel()) + "-ID");
			AppHelper.appendHiddenInput(sbOutput, session, "Price", AppHelper.translate(session, "Price"));
			AppHelper.appendHiddenInput(sbOutput, session, "Name", AppHelper.translate(session, "Name"));
			AppHelper.appendHiddenInput(sbOutput, session, "Description", AppHelper.translate(session, "Description"));
			if (session.isMultiOfficeLocation()) {
				AppHelper.addEmptyLocationSelect(sbOutput, session);
			}
			if (hasCustomSearch) {
				AppHelper.appendString(sbOutput, "</div><div class='addfieldsearchdivs col-sm-6' >");
				AppHelper.renderCustomFieldsForTable("services", 2, null, request, sbOutput, session, db);
				AppHelper.appendString(sbOutput, "</div></div>");
			}
			AppHelper.searchFormFooter(sbOutput, session);
		}
			break;
		}
		// An empty title is passed, along with an extra argument of 1 that the edit servlet does
		// not use.
		AppHelper.writeOutput(request, response, db, session,
				AppHelper.translate(session, ""),
				sbOutput, rpMode, 1);
	}

	@Override
	public String getServletInfo() {
		return "Cust_Pop";
	}
}
