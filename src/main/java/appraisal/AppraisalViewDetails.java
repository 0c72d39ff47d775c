/*
 * Renders a read-only page for one appraisal form, chosen by the ID request parameter. It reads
 * the form row joined to its department name and writes a summary table and preamble. It then
 * builds question tables for sections 1 and 2 from appraisal_q rows and a fixed goals table for
 * section 3. The form row is read throughout the page, and refreshRows is called on it only after
 * section 3, before writeOutput sends the page.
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

/* This program shows Appraisal Form details. */
@WebServlet(name = "Appraisal_ViewDetails", urlPatterns = {"/Appraisal_ViewDetails", "/Appraisal_ViewDetails.jsp"})
public class AppraisalViewDetails extends BaseServlet {
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbc, SessionSettings ses) {
		AppHelper.checkSession(request, response, ses, dbc);
		AppHelper.checkModuleAccess(request, ses, dbc, "540", true);

		AppHelper.getScriptName(request);
		StringBuilder out = new StringBuilder();
		int _rpMode = AppHelper.getIntParam(request, "rpMode");
		String ID = "";
		ResultSetWrapper rs;

		ID = AppHelper.getStringParam(request, "ID");

		rs = dbc.query("select `appraisals`.*, `depts`.`Name` as `Depts` from `appraisals`,`depts` where `appraisals`.`DeptID`=`depts`.`ID` and `AID`='" + sqlEscape(ID) + "'");

		// Only the first matching row is read, and its columns feed the summary table and all
		// three section titles and preambles.
		rs.next();

		int _iCount;

		AppHelper.appendOutput(out, "<table class=\"table table-condensed table-striped\"> " +

				"    <tr><td>" + AppHelper.translate(ses, "Appraisal Form ID") + ": </td>" + "<td>" + AppHelper.escapeHtml(rs.getString("AID")) + "</td>" + "     </tr>" + "<tr><td>" + ses.getDepartmentLabel() + "</td><td>"
				+ AppHelper.escapeHtml(rs.getString("Depts")) + "</td></tr>" + "<tr><td>" + AppHelper.translate(ses, "Title") + "</td><td>" + AppHelper.escapeHtml(rs.getString("Title")) + "</td></tr>" + "</table>" +

				"<div class=\"messageview\">" + rs.getString("Preamble") + "</div>" +

				/* Section 1 details */"<h3 class=\"underline\">" + AppHelper.translate(ses, "Section 1") + ": " + AppHelper.escapeHtml(rs.getString("Section1Title")) + "</h3>" + "<div class=\"messageview\">"
				+ rs.getString("Section1Preamble") + "</div>" +

				"<table class=\"table table-condensed table-striped\">"

				+ "<tr><th>" + AppHelper.escapeHtml(rs.getString("Section1Title")) + "</th> <th>Self Rating</th><th>Supervisor Rating</th><th>Final Rating</th></tr>"

		);
		// Questions are filtered by form ID and section number with no ordering, so they appear in
		// the order the database returns them.
		ResultSetWrapper rsAQ = dbc.query("select * from `appraisal_q` where `AID`='" + sqlEscape(ID) + "' and `Section`=1");

		String headingtitle = "";
		int isSubtitle = 0;

		while (rsAQ.next()) {
			// A heading row is written whenever HeadingTitle differs, ignoring case, from the
			// previous row's, so headings A, a, B give an A heading, two questions, a B heading
			// and one question; a heading that comes back after another one is written again.
			if (!headingtitle.equalsIgnoreCase(rsAQ.getString("HeadingTitle"))) {

				headingtitle = rsAQ.getString("HeadingTitle");
				AppHelper.appendOutput(out, "<tr><td>" + AppHelper.escapeHtml(headingtitle) + "</td> <td></td><td></td><td></td></tr>");
				// isSubtitle stays 1 once any heading is written, so only questions before the
				// first heading lack the in20 indent.
				isSubtitle = 1;

			}

			// Every question row gets three empty rating cells, so no ratings are shown on this
			// page.
			AppHelper.appendOutput(out, "<tr><td class='" + ((isSubtitle != 0) ? "in20" : "") + "'>" + AppHelper.escapeHtml(rsAQ.getString("Question")) + "</td> <td></td><td></td><td></td></tr>");

		}
		rsAQ.refreshRows();
		AppHelper.appendOutput(out, "</table>");

		/* Section 2 details */
		AppHelper.appendOutput(out, "<h3 class=\"underline\">" + AppHelper.translate(ses, "Section 2") + ": " + AppHelper.escapeHtml(rs.getString("Section2Title")) + "</h3>" + "<div class=\"messageview\">"
				+ rs.getString("Section2Preamble") +

				"</div>" +

				"<table class=\"table table-condensed table-striped\">"

				+ "<tr><th>" + AppHelper.escapeHtml(rs.getString("Section2Title")) + "</th> <th>Self Rating</th><th>Supervisor Rating</th><th>Final Rating</th></tr>"

		);
		ResultSetWrapper rsAQ2 = dbc.query("select * from `appraisal_q` where `AID`='" + sqlEscape(ID) + "' and `Section`=2");

		// Reset so that section 2 starts unindented and prints its first heading even when it
		// matches section 1's last heading.
		headingtitle = "";
		isSubtitle = 0;

		while (rsAQ2.next()) {
			if (!headingtitle.equalsIgnoreCase(rsAQ2.getString("HeadingTitle"))) {

				headingtitle = rsAQ2.getString("HeadingTitle");
				AppHelper.appendOutput(out, "<tr><td>" + AppHelper.escapeHtml(headingtitle) + "</td> <td></td><td></td><td></td></tr>");
				isSubtitle = 1;

			}
			AppHelper.appendOutput(out, "<tr><td class='" + ((isSubtitle != 0) ? "in20" : "") + "'>" + AppHelper.escapeHtml(rsAQ2.getString("Question")) + "</td> <td></td><td></td><td></td></tr>");

		}
		rsAQ2.refreshRows();
		AppHelper.appendOutput(out, "</table>");

		/* Section 3 details */
		AppHelper.appendOutput(out, "<h3 class=\"underline\">" + AppHelper.translate(ses, "Section 3") + ": " + AppHelper.escapeHtml(rs.getString("Section3Title")) + "</h3>" + "<div class=\"messageview\">"
				+ rs.getString("Section3Preamble") +

				"</div>" +

				"<table class=\"table table-condensed table-striped\">"

				+ "<tr><th>GOALS/PURPOSE</th> <th>PRIORITY</th><th>TARGET DATES</th></tr>"

		);
		// Section 3 reads no stored questions and always gets exactly five blank goal rows.
		for (_iCount = 0; _iCount < 5; _iCount++) {
			AppHelper.appendOutput(out, "<tr><td>&nbsp;</td> <td>&nbsp;</td><td>&nbsp;</td></tr>");
		}

		AppHelper.appendOutput(out, "</table>");

		// Called only here because the section 2 and 3 titles and preambles above still read from
		// rs.
		rs.refreshRows();

		// rpMode from the request is passed through unchanged, and the page body is the same for
		// every mode.
		AppHelper.writeOutput(request, response, dbc, ses, AppHelper.translate(ses, "Appraisal Form Details"), out, _rpMode);
	}

	// Escapes a value for use inside a quoted SQL string literal
	private static String sqlEscape(String value) {
		// Same escaping as the listing page: it's becomes it''s, and each backslash is doubled.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public String getServletInfo() {
		return "Appraisal_ViewDetails";
	}
}
