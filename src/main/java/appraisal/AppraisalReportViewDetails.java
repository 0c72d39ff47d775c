/*
 * Renders one appraisal report in full. The ID parameter selects the report row joined to its form
 * and department, which supplies the header, preambles and section titles. Three further queries
 * list the Section 1 and Section 2 answers and the Section 3 goals. While the two rating tables
 * are written, each row's final rating is added to its section's total, and a closing summary
 * shows each total and its average per question. All HTML is collected in one buffer and passed to
 * writeOutput.
 */
package appraisal;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The listing page links here through the .jsp path, passing the report's RID as ID.
 */
@WebServlet(name = "Appraisal_Report_ViewDetails", urlPatterns = {"/Appraisal_Report_ViewDetails", "/Appraisal_Report_ViewDetails.jsp"})
public class AppraisalReportViewDetails extends BaseServlet {
    @Override
	public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector db, SessionSettings sess) {
		AppHelper.checkSession(req, resp, sess, db);
		int rpMode;
		AppHelper.checkModuleAccess(req, sess, db, "542", true);
		AppHelper.getScriptName(req);
		StringBuilder str = new StringBuilder();
		rpMode = AppHelper.getIntParam(req, "rpMode");
		ResultSetWrapper rs, rsR;
		// ID holds the report's RID and is quoted into every query below through sqlText.
		String ID = AppHelper.getStringParam(req, "ID");
		// The join returns a row only when the report's form and department both exist.
		rsR = db.query("select `appraisals`.*,`appraisal_r`.`RID`,`appraisal_r`.`StaffID`,`appraisal_r`.`SStaffID`,`appraisal_r`.`From`,`appraisal_r`.`To`, `depts`.`Name` as `Depts` from `appraisals`,`appraisal_r`,`depts` "
				+ "where `appraisals`.`AID`=`appraisal_r`.`AID` and `appraisals`.`DeptID`=`depts`.`ID` and `appraisal_r`.`RID`='" + sqlText(ID) + "'");
		// The cursor is advanced once, and every header, preamble and section title below is read
		// from that first row.
		rsR.next();
		AppHelper.appendString(str, "<h3 class='center'>" + AppHelper.escapeHtml(rsR.getString("Title")) + "</h3>");
		AppHelper.appendString(str, "<h5 class='center'>" + AppHelper.escapeHtml(rsR.getString("Depts")) + " " + sess.getDepartmentLabel() + "</h5>");
		AppHelper.appendString(str, "<table class=\"table table-condensed table-striped\">"
			+"<tr><td>"+AppHelper.translate(sess, "Appraisal Report ID")+": </td><td>"+rsR.getString("RID")+"</td></tr>"
			+"<tr><td>"+AppHelper.translate(sess, "Appraisal Form ID")+": </td><td>"+rsR.getString("AID")+"</td></tr>"
			+"<tr><td>"+AppHelper.translate(sess, sess.getStaffLabel())+": </td><td>"+sess.getStaffFullName(rsR.getInt("StaffID"))+"</td></tr>"
			+"<tr><td>"+AppHelper.translate(sess, "Supervisor")+": </td><td>"+sess.getStaffFullName(rsR.getInt("SStaffID"))+"</td></tr>"
			+"<tr><td>"+AppHelper.translate(sess, "Review Period")+": </td><td>"
			+AppHelper.formatDateValid(sess.timeZoneOffset, sess.getDateFormat(), rsR.getString("From"))+" - "+
			AppHelper.formatDateValid(sess.timeZoneOffset, sess.getDateFormat(), rsR.getString("To"))+"</td></tr>"
				+ "</table>"
			+"<div class=\"messageview\">"+rsR.getString("Preamble")+"</div>"
			+"<h3 class=\"underline\">"+AppHelper.translate(sess, "Section 1")+": "+rsR.getString("Section1Title")+"</h3>"
			+"<div class=\"messageview\">"+rsR.getString("Section1Preamble")+"</div>"
			+"<table class=\"table table-condensed table-striped\">"
				+ "<tr><th>"+rsR.getString("Section1Title")+"</th> <th>Self Rating</th><th>Supervisor Rating</th><th>Final Rating</th></tr>");
                // These totals and row counts feed the summary table. For example, answers with
                // final ratings 3.5 and 4.0 give a total of 7.5 and an average of 3.75, and a
                // section with no answers divides by 1 instead of 0, showing 0.
                double section1Total = 0.0;
                int section1Rows = 0;
                // Answers are matched to questions by QID and filtered by report and section. A
                // fills the Self Rating column and SA the Supervisor Rating column.
                rs = db.query("select `appraisal_q`.*,`appraisal_r_a`.`A`,`appraisal_r_a`.`SA` from `appraisal_q`,`appraisal_r_a`"
                        + " where `appraisal_q`.`QID`=`appraisal_r_a`.`QID` and `RID`='"+sqlText(ID) + "' and `Section`=1");
                String Heading = "";
                int indent = 0;
		while (rs.next()) {
                        section1Rows++;
                        // The final rating is the mean of the two integer scores, divided by 2.0
                        // so halves are kept; A=3 and SA=4 give 3.5.
                        section1Total += (rs.getInt("A") + rs.getInt("SA"))/2.0;
                        // A heading row is written whenever HeadingTitle differs, ignoring case,
                        // from the previous row's. Rows come in the order the query returns them,
                        // so a heading that reappears later is printed again.
                        if (!Heading.equalsIgnoreCase(rs.getString("HeadingTitle"))) {
                            Heading = rs.getString("HeadingTitle");
                            AppHelper.appendString(str, "<tr><td>" + Heading + "</td> <td></td><td></td><td></td></tr>");
                            // After the first heading, every later question in the section gets
                            // the in20 class; indent is reset only between sections.
                            indent = 1;
                        }
                        AppHelper.appendString(str, "<tr><td class='"+(indent!=0 ? "in20":"") + "'>" + rs.getString("Question") + "</td> <td>"+rs.getString("A")+"</td><td>"+rs.getString("SA")+"</td><td>"+AppHelper.formatMoney((rs.getInt("A") + rs.getInt("SA"))/2.0)+"</td></tr>");
                }
                rs.refreshRows();
		AppHelper.appendString(str, "</table>");
                //section 2
		AppHelper.appendString(str, "<h3 class=\"underline\">"+AppHelper.translate(sess, "Section 2")+": "+rsR.getString("Section2Title")+"</h3>"
			+"<div class=\"messageview\">"+rsR.getString("Section2Preamble")+"</div>"
			+"<table class=\"table table-condensed table-striped\">"
				+ "<tr><th>"+rsR.getString("Section2Title")+"</th> <th>Self Rating</th><th>Supervisor Rating</th><th>Final Rating</th></tr>");
                double section2Total = 0.0;
                int section2Rows = 0;
                rs = db.query("select `appraisal_q`.*,`appraisal_r_a`.`A`,`appraisal_r_a`.`SA` from `appraisal_q`,`appraisal_r_a`"
                        + " where `appraisal_q`.`QID`=`appraisal_r_a`.`QID` and `RID`='"+sqlText(ID) + "' and `Section`=2");
                Heading = "";
                indent = 0;
                // Repeats the Section 1 logic with its own total and count.
                while (rs.next()) {
                        section2Rows++;
                        section2Total += (rs.getInt("A") + rs.getInt("SA"))/2.0;
                        if (!Heading.equalsIgnoreCase(rs.getString("HeadingTitle"))) {
                            Heading = rs.getString("HeadingTitle");
                            AppHelper.appendString(str, "<tr><td>" + Heading + "</td> <td></td><td></td><td></td></tr>");
                            indent = 1;
                        }
                        AppHelper.appendString(str, "<tr><td class='"+(indent!=0 ? "in20":"")+"'>" + rs.getString("Question") + "</td> <td>"+rs.getString("A")+"</td><td>"+rs.getString("SA")+"</td><td>"+AppHelper.formatMoney((rs.getInt("A") + rs.getInt("SA"))/2.0)+"</td></tr>");
                }
                rs.refreshRows();
		AppHelper.appendString(str, "</table>");
                
                //Section 3
		AppHelper.appendString(str, "<h3 class=\"underline\">"+AppHelper.translate(sess, "Section 3")+": "+rsR.getString("Section3Title")+"</h3>"
			+"<div class=\"messageview\">"+rsR.getString("Section3Preamble")+"</div>"
			+"<table class=\"table table-condensed table-striped\">"
				+ "<tr><th>GOALS/PURPOSE</th> <th>PRIORITY</th><th>TARGET DATES</th></tr>");
                
                // Section 3 lists goals without ratings, so it adds nothing to the summary.
                rs = db.query("select `appraisal_r_dg`.* from `appraisal_r_dg`"
                        + " where `RID`='"+sqlText(ID)+"'");
                while (rs.next()) {
                        AppHelper.appendString(str, "<tr>"
                                + "<td>" + rs.getString("Goal") + "</td> "
                                + "<td>"+rs.getString("Priority")+"</td>"
                                + "<td>"+rs.getString("TargetDates")+"</td>"
                                + "</tr>");
                }
                rs.refreshRows();
		AppHelper.appendString(str, "</table>");
                
                //rating
                AppHelper.appendString(str, "<h3 class=\"underline\">"+AppHelper.translate(sess, "OVERALL PERFORMANCE RATING")+"</h3>"
                        + "<table class=\"table table-condensed table-striped\">"
				+ "<tr><th></th><th>TOTAL RATING</th><th>Average RATING</th></tr>"
                        + "<tr><td>"+AppHelper.translate(sess, "Section 1")+": "+rsR.getString("Section1Title")+"</td><td>"+AppHelper.formatMoney(section1Total)+"</td><td>"+   AppHelper.formatMoney(section1Total/(section1Rows==0?1:section1Rows)) +"</td></tr>"
                        + "<tr><td>"+AppHelper.translate(sess, "Section 2")+": "+rsR.getString("Section2Title")+"</td><td>"+AppHelper.formatMoney(section2Total)+"</td><td>"+   AppHelper.formatMoney(section2Total/(section2Rows==0?1:section2Rows))+"</td></tr>"
				+ "</table>");
		// The report row is released only here because the summary above still reads the section
		// titles from it.
		rsR.refreshRows();
		AppHelper.writeOutput(req, resp, db, sess, AppHelper.translate(sess, "Appraisal Report Details"), str, rpMode);
	}

	// Same quoting as the listing page: backslashes, then single quotes, are doubled, and null
	// stays null.
	private static String sqlText(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	// Returns the same name as the @WebServlet annotation.
	@Override
	public String getServletInfo() {
		return "Appraisal_Report_ViewDetails";
	}
}
