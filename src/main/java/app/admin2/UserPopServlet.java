/*
 * Serves a user-picker popup: any rpMode other than 1 to 5 renders a search form, and modes 1 to 3
 * run a paged query over enabled users filtered by the submitted fields. Mode 1 turns the rows
 * into a clickable HTML table and mode 2 into an XML document. Mode 3 runs the query and counts
 * rows but appends no markup, and modes 4 and 5 leave the fragment empty. Filters are gathered
 * into a criteria map that DefaultReport.selectUsersWithPasswords turns into the statement body
 * after the pager's select hint. A running row counter feeds both the XML serial numbers and the
 * totals, and every branch ends in writeOutput with the chosen mode.
 */
package app.admin2;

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

@WebServlet(name = "Admin_UserpopJS", urlPatterns = { "/Admin_UserpopJS", "/Admin_UserpopJS.jsp" })
public class UserPopServlet extends BaseServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
			SessionSettings settings) {
		// The session check runs before any branch builds content or touches the database.
		AppHelper.checkSession(request, response, settings, db);

		String servletName = AppHelper.getScriptName(request);
		String dropdownHtml = "";
		StringBuilder contentFragment = new StringBuilder();

		// Any rpMode value outside 1 to 5 falls through to the default branch, so a first request
		// without the parameter gets the search form.
		int mode = AppHelper.getIntParam(request, "rpMode");
		switch (mode) {
		default:
			// The form targets Admin_UserpopJS.jsp, one of this servlet's own URL patterns, so a
			// submitted search comes back into renderPage.
			AppHelper.popupSearchBox(contentFragment, settings, "userpicker", "userpop", "Admin_UserpopJS.jsp");
			AppHelper.appendHiddenInput(contentFragment, settings, "ID", AppHelper.translate(settings, "User-ID"));
			// The same code string "21" is passed to locationFilterValue in the search branch,
			// which keeps the location field of the form paired with the filter that reads it.
			AppHelper.addLocationOnChange(contentFragment, settings, "21");
			AppHelper.addEmptyDeptSelect(contentFragment, settings);
			AppHelper.addEmptyTimeField(contentFragment, settings);
			AppHelper.appendHiddenInput(contentFragment, settings, "FirstName",
					AppHelper.translate(settings, "First Name"));
			AppHelper.appendHiddenInput(contentFragment, settings, "LastName",
					AppHelper.translate(settings, "Last Name"));
			AppHelper.appendHiddenInput(contentFragment, settings, "MobileNumber",
					AppHelper.translate(settings, "Mobile Number"));
			AppHelper.searchFormFooter(contentFragment, settings);

			break;

		case 1:
		case 2:
		case 3:
			String locationRaw = AppHelper.locationFilterValue(request, settings, db, "21");
			String empId = "";
			// Each field is read only when getRequestValue reports it present; absent fields stay
			// empty and are then dropped by the isNotBlank checks below, so they add no condition.
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) {
				empId = AppHelper.getParam(request, "ID");
			}
			String deptRaw = "";
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "DeptID"))) {
				deptRaw = AppHelper.getParam(request, "DeptID");
			}
			String levelRaw = "";
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Level"))) {
				levelRaw = AppHelper.getParam(request, "Level");
			}
			String mobile = "";
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "MobileNumber"))) {
				mobile = AppHelper.getParam(request, "MobileNumber");
			}
			String firstName = "";
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "FirstName"))) {
				firstName = AppHelper.getParam(request, "FirstName");
			}
			String lastName = "";
			if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "LastName"))) {
				lastName = AppHelper.getParam(request, "LastName");
			}

			Map<String, String> criteria = new HashMap<>();
			// Enabled is always set, so an empty search still returns only enabled users.
			criteria.put("Enabled", "1");
			if (AppHelper.isNotBlank(empId)) {
				criteria.put("UID", empId);
			}
			if (AppHelper.isNotBlank(deptRaw)) {
				criteria.put("DeptID", deptRaw);
			}
			if (AppHelper.isNotBlank(levelRaw)) {
				criteria.put("Level", levelRaw);
			}
			if (AppHelper.isNotBlank(locationRaw)) {
				criteria.put("LocationID", locationRaw);
			}
			// The session's allowed locations go in under their own key, independent of
			// LocationID, so a chosen location and the session restriction can both apply at once.
			if (AppHelper.isNotBlank(settings.allowedLocations)) {
				criteria.put("LocationIDs", settings.allowedLocations);
			}
			if (AppHelper.isNotBlank(mobile)) {
				criteria.put("MobileNumber", mobile);
			}
			if (AppHelper.isNotBlank(firstName)) {
				criteria.put("FirstName", firstName);
			}
			if (AppHelper.isNotBlank(lastName)) {
				criteria.put("LastName", lastName);
			}

			QueryInfo queryInfo = AppHelper.createPager(request, settings);
			// The pager's select hint must come straight after SELECT, and DefaultReport supplies
			// the rest of the statement from the criteria map.
			String baseQuery = "SELECT " + queryInfo.selectHint() + DefaultReport.selectUsersWithPasswords(criteria);
			// The ordering has to sit before the limit clause appended next, so each page is cut
			// from users sorted by UID.
			baseQuery += " order by `UID` asc ";
			baseQuery += " " + queryInfo.limitClause;
			ResultSetWrapper rs = db.query(baseQuery);

			// idx counts only the rows returned by the limited query, so the totals reported at
			// the end describe this page, not the whole match.
			int idx = 0;
			if (mode == 1) {
				// The office location header is added only when the multi-office setting is 1;
				// each row checks the same condition, so header and cells stay aligned.
				AppHelper.appendString(contentFragment,
						"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
								+ "<thead><tr><th st=\"1\">ID</th><th  st=\"0\">"
								+ AppHelper.translate(settings, settings.getDepartmentLabel()) + "</th>"
								+ "<th st=\"0\">" + AppHelper.translate(settings, "Designation")
								+ "</th>" + "<th st=\"0\">" + AppHelper.translate(settings, "Name")
								+ "</th> " + ((settings.getMultiOfficeLocation() == 1)
										? "<th st=\"0\">" + AppHelper
												.translate(settings, settings.getOfficeLocationLabel()) + "</th>"
										: "")
								+ "</tr>" + "</thead>" + "<tbody>");
			}
			if (mode == 2) {
				// Opens the <data> root that the Totals element closes after the loop; the page
				// navigation is built from baseQuery, and MO carries the raw multi-office setting.
				AppHelper.appendString(contentFragment, "<data>" + AppHelper.buildPageNavXml(settings, db, queryInfo,
						baseQuery) + "<MO>" + settings.getMultiOfficeLocation() + "</MO>");
			}
			while (rs.next()) {
				idx++;
				if (mode == 1) {
					// Clicking a row hands it to the client-side userpicker; cells pass through
					// escapeHtml, and the name is shown as Title, LastName, FirstName separated by
					// spaces.
					AppHelper.appendString(contentFragment,
							"<tr onclick=\"pU.userpicker.setSelectedValue_Hide(this)\" class=\"link\"><td>"
									+ AppHelper.escapeHtml(rs.getString("UID")) + "</td>" + "<td>" + AppHelper.escapeHtml(rs.getString("Depts"))
									+ "</td>" + "<td>" + AppHelper.escapeHtml(rs.getString("Designation")) + "</td>" + "<td>"
									+ AppHelper.escapeHtml(rs.getString("Title")) + " " + AppHelper.escapeHtml(rs.getString("LastName")) + " "
									+ AppHelper.escapeHtml(rs.getString("FirstName")) + "</td>" + ((settings.getMultiOfficeLocation() == 1)
											? "<td>" + AppHelper.escapeHtml(rs.getString("OfficeLocation")) + "</td>"
											: "")
									+ "</tr>");
				}
				if (mode == 2) {
					// idx is incremented before use, so serial numbers start at 1: the third row
					// gets SN="3". Attribute values pass through escapeXml.
					AppHelper.appendString(
							contentFragment,
							"<Result SN=\"" + idx + "\" " + "ID=\"" + AppHelper.escapeXml(rs.getString("UID"))
									+ "\" " + "OfficeLocation=\"" + AppHelper.escapeXml(rs.getString("OfficeLocation"))
									+ "\" " + "Depts=\"" + AppHelper.escapeXml(rs.getString("Depts")) + "\" "
									+ "Designation=\"" + AppHelper.escapeXml(rs.getString("Designation")) + "\" "
									+ "Name=\"" + AppHelper.escapeXml(rs.getString("Title")) + " " + AppHelper.escapeXml(rs.getString("LastName"))
									+ " " + AppHelper.escapeXml(rs.getString("FirstName")) + "\" "
									+ " \t\t\t\t/>\t");
				}
			}
			// After the rows the table is closed, then the page selector and a totals line built
			// from the page's row count follow.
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
						"<Totals TotalUsers=\"" + AppHelper.formatCount(idx) + "  \"/>" + "</data>");
			}

			rs.refreshRows();
			break;

		// Modes 4 and 5 leave contentFragment empty.
		case 4:
		case 5:
			break;
		}

		// Every branch, including the empty ones, reaches writeOutput with the fragment and the
		// mode it was built for.
		AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, ""), contentFragment, mode,
				1);
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Cust_Pop";
	}

}
