/*
 * Serves a search page and a filtered listing of appraisal forms. If rpMode is 1, 2, 3 or 8, it
 * builds one SQL query that joins appraisals to their department name and adds whichever filters
 * were sent. It then writes the rows as an HTML table, XML, JSON or CSV in a single pass: a
 * header, one fragment per row, then a record total. Modes 4 and 5 build nothing, and any other
 * rpMode renders a search form with ID, department and title fields. writeOutput runs after the
 * switch for every mode.
 */
package appraisal;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/* This program allows to view and search Appraisal Forms records. */
@WebServlet(name = "Appraisal_View", urlPatterns = {"/Appraisal_View", "/Appraisal_View.jsp"})
public class AppraisalView extends BaseServlet {
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbc, SessionSettings ses) {
		AppHelper.checkSession(request, response, ses, dbc);
		AppHelper.checkModuleAccess(request, ses, dbc, "540", true);

		String SCRIPT_NAME = AppHelper.getScriptName(request);
		StringBuilder out = new StringBuilder();
		// rpMode selects the branch below, so the same URL returns either the search form or the
		// data in one of four formats.
		int _rpMode = AppHelper.getIntParam(request, "rpMode");

		switch (_rpMode) {
		case 1: // HTML
		case 2: // XML
		case 3: // JSON
		case 8: // CSV
			String sql;
			ResultSetWrapper rs;
			String _ID = "", _DeptID = "", _Title = "";
			// Each filter is copied only when the request carries a value, so an absent parameter
			// keeps its empty default and its clause is skipped at the isNotBlank checks below.
			if (AppHelper.hasValue(AppHelper.getRequestValue(request, "ID"))) {
				// If ID filter field value is not empty
				_ID = AppHelper.getStringParam(request, "ID");
			}
			if (AppHelper.hasValue(AppHelper.getRequestValue(request, "DeptID"))) {
				// If Depts filter field value is not empty
				_DeptID = AppHelper.getStringParam(request, "DeptID");
			}
			if (AppHelper.hasValue(AppHelper.getRequestValue(request, "Title"))) {
				// If Title filter field value is not empty
				_Title = AppHelper.getStringParam(request, "Title");
			}

			// The DeptID condition keeps only appraisals whose DeptID matches a depts row, and
			// each filter is appended with and, so all given filters must hold at once; for
			// example ID=7 and Title=plan add and `AID`='7' and `Title` like '%plan%'.
			sql = "select `appraisals`.*, `depts`.`Name` as `Depts` from `appraisals`,`depts` where `appraisals`.`DeptID`=`depts`.`ID`";
			if (AppHelper.isNotBlank(_ID)) {
				// If ID filter field value is not empty
				sql += " and `AID`='" + sqlEscape(_ID) + "'";
			}
			if (AppHelper.isNotBlank(_DeptID)) {
				// If Depts filter field value is not empty
				sql += " and `DeptID`='" + sqlEscape(_DeptID) + "'";
			}
			if (AppHelper.isNotBlank(_Title)) {
				// If Title filter field value is not empty
				sql += " and `Title` like '%" + sqlEscape(_Title) + "%'";
			}

			rs = dbc.query(sql);
			// reccount numbers the rows from 1 and ends as the total, and the two access flags are
			// set once here and reused for every row.
			int reccount = 0, isOdd = 0, _hasResultAccess = 0, _hasFillForm = 0;

			// Access to the edit link
			if (ses.isAccessAllowedCsv("539")) {
				_hasResultAccess = 1;
			}

			// Access to the fill link
			if (ses.isAccessAllowedCsv("541")) {
				_hasFillForm = 1;
			}

			// Print HTML headers for HTML output
			if (_rpMode == 1) {
				AppHelper.appendOutput(out, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >" + "<thead>" + "<tr>"
						+ "<th class=\"notaggregateable\" st=\"1\">" + "ID" + "</th>" + "<th st=\"0\">" + AppHelper.translate(ses, ses.getDepartmentLabel()) + "</th>    \n" + "<th  st=\"0\">" + "Title"
						+ "</th>" + "</tr>" + "</thead>" + "<tbody>");

			}

			if (_rpMode == 2) {
				AppHelper.appendOutput(out, "<data>");
			}

			if (_rpMode == 3) {
				AppHelper.appendOutput(out, "{\"status\":\"1\",\"records\":[");
			}

			if (_rpMode == 8) {
				AppHelper.appendOutput(out, "ID" + "," + "Title" + "," + "Depts");
				AppHelper.appendOutput(out, "\n");
			}

			while (rs.next()) {
				isOdd = (isOdd == 1) ? 0 : 1;
				reccount++;
				// The edit link needs both the 539 access and a HasResult of 0 on this row, while
				// the fill link depends only on the 541 access, so a user with both sees the edit
				// icon only on forms without results.
				int _hasResult = _hasResultAccess;
				int _hasFillForm2 = 0;

				// Edit link only while the form has no results
				if (_hasResult == 1 && rs.getInt("HasResult") == 0) {
					_hasFillForm2 = 1;
				}

				// Print record data in respective formats
				if (_rpMode == 1) {
					// Every row gets a details link, and the fill and edit icons are appended
					// after it only when their flags are 1.
					AppHelper.appendOutput(out, "<tr>" + "<td>" + rs.getString("AID") + "<a href=\"" + "Appraisal_ViewDetails.jsp?_durl=1&ID=" + rs.getString("AID") + "\" " +

							" title=\"Appraisal Form with ID:" + rs.getString("AID") + "\" " +

							"            ><i class=\"taskicon fa fa-info-circle\"/></a>" +

							(_hasFillForm == 1 ?
									// Fill link
									"<a href=\"" + "Appraisal_Fill.jsp?_durl=1&ID=" + rs.getString("AID") + "\" " +

									" title=\"Fill Appraisal Form with ID:" + rs.getString("AID") + "\" " +

									"            ><i class=\"taskicon  glyphicon glyphicon-list-alt\"/></a>" : "") +

							// Edit link
							(_hasFillForm2 == 1 ?
									"<a href=\"" + "Appraisal_Edit.jsp?_durl=1&ID=" + rs.getString("AID") + "\" " +

									" title=\"Edit Appraisal Form with ID:" + rs.getString("AID") + "\" " +

									"            ><i class=\"taskicon fa fa-pencil\"/></a>" : "") +

							"</td>" + "<td>" + AppHelper.escapeHtml(rs.getString("Depts")) + "</td>\t\n" + "<td>" + AppHelper.escapeHtml(rs.getString("Title")) + "</td>" + "</tr>");
				}
				if (_rpMode == 2) {
					// SN is the running row count, so the third row is written with SN="3".
					AppHelper.appendOutput(out, "<Result SN=\"" + reccount + "\" " + "ID=\"" + rs.getString("AID") + "\" " + "Title=\"" + AppHelper.escapeHtml(rs.getString("Title")) + "\" "
							+ "Depts=\"" + AppHelper.escapeHtml(rs.getString("Depts")) + "\" " + " />" + "\t");
				}

				if (_rpMode == 3) {
					// The first record has no leading comma and every later one has one, so three
					// rows give {..},{..},{..} inside the records array.
					AppHelper.appendOutput(out, ((reccount == 1) ? "" : ",") + "{" + "\"SN\":\"" + reccount + "\" " + ",\"ID\":\"" + rs.getString("AID") + "\" " + ",\"Title\":\""
							+ AppHelper.escapeJsString(rs.getString("Title")) + "\" " + ",\"Depts\":\"" + AppHelper.escapeJsString(rs.getString("Depts")) + "\" ");

					AppHelper.appendOutput(out, "}");
				}
				if (_rpMode == 8) {
					// Title and Depts pass through csvField, while AID is written as it comes from
					// the row.
					AppHelper.appendOutput(out, rs.getString("AID") + "," + AppHelper.csvField(rs.getString("Title")) + "," + AppHelper.csvField(rs.getString("Depts")));
					AppHelper.appendOutput(out, "\n");
				}
			}
			rs.refreshRows();

			// Print total tag
			if (_rpMode == 1) {
				AppHelper.appendOutput(out, "</tbody></table></div>");
				// The total is the row count, formatted by formatMoney and shown under the closed
				// table.
				AppHelper.appendOutput(out, AppHelper.totalsHtml(ses, AppHelper.translate(ses, "Total") + " " + AppHelper.translate(ses, "Records"), AppHelper.formatMoney((double) reccount)));
			}

			if (_rpMode == 2) {
				AppHelper.appendOutput(out, "<Totals TotalRecords=\"" + AppHelper.formatMoney((double) reccount) + "\"/>" + "</data>");
			}

			if (_rpMode == 3) {
				// recordcount is written after the records array closes, so JSON clients get the
				// count even when the array is empty.
				AppHelper.appendOutput(out, "],\"recordcount\":\"" + reccount + "\" " + "}");
			}

			if (_rpMode == 8) {

				// In headless mode the trailing RecordCount line is left out, so the CSV holds
				// only the header and data rows.
				if (!ses.headlessMode) {
					AppHelper.appendOutput(out, "\nRecordCount:," + reccount + "\n");
				}
			}

			break;
		case 4:
		case 5:
			break;
		default:
			// The search form posts back to this same script, and dataSearchBoxWithMode is given
			// mode 4.
			AppHelper.searchBox(out, ses, SCRIPT_NAME);

			AppHelper.writeTextField(out, ses, "ID", "", AppHelper.translate(ses, "ID"));

			AppHelper.addEmptyDeptSelect(out, ses);

			AppHelper.appendHiddenInput(out, ses, "Title", AppHelper.translate(ses, "Title"));
			AppHelper.dataSearchBoxWithMode(out, ses, SCRIPT_NAME, 4);

			break;
		}

		// Runs for every mode, including 4 and 5, where out is still empty.
		AppHelper.writeOutput(request, response, dbc, ses, AppHelper.translate(ses, "View Appraisal Forms"), out, _rpMode);

	}

	// Escapes a value for use inside a quoted SQL string literal
	private static String sqlEscape(String value) {
		// Backslashes are doubled, then single quotes are doubled, so O'Brien becomes O''Brien and
		// a\b becomes a\\b, and a null input is returned as null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public String getServletInfo() {
		return "Appraisal_View";
	}
}
