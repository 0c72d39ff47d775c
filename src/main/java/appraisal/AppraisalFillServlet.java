/*
 * Renders a fill-in page for one stored appraisal form and saves what is submitted from it. With
 * any rpMode other than 1 to 5, the default branch loads the form row by the ID parameter, joined
 * to its department. It turns the form's Scale into a rating dropdown and lists the section 1 and
 * 2 questions with self and supervisor selects named after each QID. It then adds goal rows for
 * section 3, and a hidden rpMode of 4 sends the submission back to the save branch. That branch
 * inserts an appraisal_r row and links each answer and goal row to its generated key. Both
 * branches end in writeOutput.
 */
package appraisal;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Both the plain path and the .jsp path are mapped, so links using either name reach this servlet.
 */
@WebServlet(name = "Appraisal_Fill", urlPatterns = {"/Appraisal_Fill", "/Appraisal_Fill.jsp"})
public class AppraisalFillServlet extends BaseServlet {

    // Session and module access are checked before any parameter is read. Each branch of the
    // rpMode switch only fills output or the session message buffers, and the single writeOutput
    // call at the end sends the page.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "541", true);

        String scriptname = AppHelper.getScriptName(request);
        StringBuilder output = new StringBuilder();
        // rpMode selects the branch: 1 to 3 leave output empty, 4 and 5 save a submission, and any
        // other value shows the form to fill.
        int rpmode = AppHelper.getIntParam(request, "rpMode");

        switch (rpmode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    if (false) throw new SQLException();
                    AppHelper.loadSettings(request, db, session);
                    String id = AppHelper.getIdParam(request, "ID");
                    String staff = AppHelper.getStringParam(request, "StaffID");
                    String supervisor = AppHelper.getStringParam(request, "SStaffID");
                    // The review period dates are read through getDateParam with the session and
                    // stored as returned into the From and To columns of the result header.
                    String from = AppHelper.getDateParam(request, session, "From");
                    String to = AppHelper.getDateParam(request, session, "To");

                    // save the basics
                    String query = "" + "INSERT INTO `appraisal_r` set `RID`=NULL"
                            + ",`AID`='" + id + "'"
                            + ",`StaffID`='" + staff + "'"
                            + ",`SStaffID`='" + supervisor + "'"
                            + ",`From`='" + from + "'"
                            + ",`To`='" + to + "'"
                            + "";

                    db.executeUpdate(query);

                    // The generated key has to be fetched right after the header insert, before
                    // the HasResult update or any other statement runs, so that srid is the RID
                    // just created. Each appraisal_r_a and appraisal_r_dg row below stores it as
                    // RID.
                    int srid = db.fetchLastInsertId();

                    // update the reg for results available
                    db.executeUpdate("update `appraisals` set `HasResult`=1 where `AID`='" + id + "'");

                    // save section 1 - 2
                    query = "select `QID` from `appraisal_q` where `AID`='" + id + "'";
                    // Answers are gathered by walking the questions stored for this form, not the
                    // posted fields. Each question therefore gets one answer row whether or not
                    // its selects were posted. The field names must match those the default branch
                    // writes, QID_<QID>_A for the self rating and QID_<QID>_SA for the supervisor
                    // rating.
                    ResultSetWrapper rs = db.query(query);
                    while (rs.next()) {
                        // For QID 12 the fields read are QID_12_A and QID_12_SA. A select left on
                        // its Select option posts 0, and that 0 is stored as the rating.
                        int a = AppHelper.getIntParam(request, "QID_" + rs.getString("QID") + "_A");
                        int sa = AppHelper.getIntParam(request, "QID_" + rs.getString("QID") + "_SA");
                        query = "" + "INSERT INTO `appraisal_r_a` set `SN`=NULL"
                                + ",`RID`='" + srid + "'"
                                + ",`QID`='" + rs.getString("QID") + "'"
                                + ",`A`='" + a + "'"
                                + ",`SA`='" + sa + "'"
                                + "";
                        db.executeUpdate(query);

                    }
                    rs.refreshRows();

                    // section 3	
                    String g[] = AppHelper.getParamValues(request, "g[]");
                    // g[], p[] and td[] come from the three inputs in each section 3 row, so index
                    // t addresses one row's goal, priority and target date.
                    String p[] = AppHelper.getParamValues(request, "p[]");
                    String td[] = AppHelper.getParamValues(request, "td[]");
                    String goal;
                    String priority;
                    String targetdate;

                    // Only the length of g bounds the loop, and p and td are read at the same
                    // index. This works when each posted row carries all three inputs, as the
                    // rendered rows do. If no g[] values were posted, the count is 0 and nothing
                    // is inserted.
                    int goals = AppHelper.arrayLength(g);
                    if (goals > 0) {
                        for (int t = 0; t < goals; t++) {
                            // Each value goes through escapeValue before being placed inside the
                            // quoted SQL text, and the blank check is made on the escaped goal.
                            // For example, two posted rows whose second goal is empty produce a
                            // single appraisal_r_dg row.
                            goal = AppHelper.escapeValue(g[t]);
                            priority = AppHelper.escapeValue(p[t]);
                            targetdate = AppHelper.escapeValue(td[t]);
                            if (!AppHelper.isBlank(goal)) {

                                query = ""
                                        + "INSERT INTO `appraisal_r_dg` set `SN`=NULL"
                                        + ",`RID`='" + srid + "'"
                                        + ",`Goal`='" + goal + "'"
                                        + ",`Priority`='" + priority + "'"
                                        + ",`TargetDates`='" + targetdate + "'"
                                        + "";
                                db.executeUpdate(query);

                            }
                        }
                    }

                    // end save section 3					
                    AppHelper.recordFormSubmission(request, db, session);
                    // The activity log entry is built from translated words plus the new result id
                    // srid and the form id.
                    AppHelper.logActivity(request, session, db,
                            AppHelper.translate(session, "Saved") + " "
                            + AppHelper.translate(session, "Appraisal Report") + ":" + srid
                            + " for form "
                            + AppHelper.translate(session, "with") + " ID:" + id
                            + "");

                    // The success notice goes into the session header buffer and reaches the page
                    // through appendMessages after the try block.
                    session.setHeaderBuffer("Appraisal Report with ID:" + srid + " Saved");
                } catch (SQLException e) {
                    // A database error is logged with the last query the connector ran and this
                    // servlet's name from getServletInfo. Any other exception's message goes to
                    // the footer buffer instead, so the page still renders.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session,
                            this.getServletInfo());
                } catch (Exception e) {
                    session.setFooterBuffer(e.getMessage());
                }
                // appendMessages runs after both the success and the failure paths, so either the
                // saved notice or the error text is shown.
                AppHelper.appendMessages(output, session, null);
                break;

            default:
                // show interface and proceed
                String query = "";
                String id;

                // The hidden rpMode of 4 makes the form's submission take the save branch above.
                AppHelper.writeHiddenFields(output, session, scriptname, new String[]{
                    "rpMode", "4"
                });

                id = AppHelper.getIdParam(request, "ID");
                // The inner join on DeptID means the row is found only when the form's department
                // exists in depts. The Depts alias supplies the department name for the subtitle.
                query = "" + "select `appraisals`.*, `depts`.`Name` as `Depts` from `appraisals`"
                        + ",`depts` where `appraisals`.`DeptID`=`depts`.`ID` and `AID`='" + id + "'"
                        + "";

                ResultSetWrapper r = db.query(query);
                r.next();

                // Title and department name are HTML-escaped. The preamble and section texts
                // further down are written as stored, because they are authored in htmleditable
                // text areas on the register page.
                AppHelper.appendString(output, "<h3 class='center'>" + AppHelper.escapeHtml(r.getString("Title")) + "</h3>");
                AppHelper.appendString(output, "<h5 class='center'>"
                        + AppHelper.escapeHtml(r.getString("Depts")) + " " + session.getDepartmentLabel() + "</h5>");

                // The ID field carries the form's AID, which the save branch reads back as ID.
                AppHelper.appendFormField(output, session, "ID",
                        r.getString("AID"), "Form-Number",
                        scriptname + "_ID");

                // show select for staff 
                AppHelper.appendPickerField(output, session, "staffpicker", "StaffID",
                        AppHelper.translateText(session, session.getStaffLabel()));

                // show select for supervisor 
                AppHelper.appendPickerField(output, session, "staffpicker", "SStaffID",
                        AppHelper.translateText(session, "Supervisor"));

                // result range from-to dates				
                AppHelper.appendDateRangeWithTime(output, session,
                        "Review Period", "From", "", "To", "", "", true, false);

                // what should we use to score 
                String rating = "<option value='0'>Select</option>";
                // Scale sets the options after the leading Select entry. Scale 1 gives 1 to 5,
                // scale 2 gives 1 to 10, and scale 3 gives 5 to 100 in steps of 5. Any other Scale
                // value leaves only Select. These match the 1-5, 1-10 and 1-100 choices offered
                // when the form is created.
                switch (r.getInt("Scale")) {
                    case 1:
                        for (int i = 1; i <= 5; i++) {
                            rating += "<option value='" + i + "' >" + i + "</option>";
                        }
                        break;
                    case 2:
                        for (int i = 1; i <= 10; i++) {
                            rating += "<option value='" + i + "' >" + i + "</option>";
                        }
                        break;
                    case 3:
                        for (int i = 1; i <= 20; i++) {
                            // For example, i = 3 gives value and label 15, and i = 20 gives the
                            // top value 100.
                            rating += "<option value='" + i * 5 + "' >" + (i * 5) + "</option>";
                        }
                        break;
                }

                // The same rating string is reused for every self and supervisor select in
                // sections 1 and 2.
                AppHelper.appendString(output,
                        ""
                        + "<div class=\"messageview\">" + r.getString("Preamble") + "</div>"
                        + "<h3 class=\"underline\">" + AppHelper.translateText(session, "Section 1") + ": "
                        + r.getString("Section1Title") + "</h3>"
                        + "<div class=\"messageview\">" + r.getString("Section1Preamble") + "</div>"
                        + "<table class=\"table table-condensed table-striped\">"
                        + "<tr><th>" + r.getString("Section1Title") + "</th> <th>Self Rating</th><th>Supervisor Rating</th></tr>"
                        + "");

                // Section 1 questions are picked out by the Section column, which the register
                // page sets to 1 or 2 for each question it stores.
                query = "select * from `appraisal_q` where "
                        + "`AID`='" + id + "' and `Section`=1";

                ResultSetWrapper qrs = db.query(query);
                String heading = "";
                int sub = 0;
                while (qrs.next()) {
                    // A heading row is written only when HeadingTitle differs, ignoring case, from
                    // the previous row's. Rows that share a heading are grouped only if they come
                    // back next to each other. Because heading starts empty, a first question with
                    // an empty HeadingTitle gets no heading row.
                    if (!heading.equalsIgnoreCase(qrs.getString("HeadingTitle"))) {
                        heading = qrs.getString("HeadingTitle");
                        AppHelper.appendString(output,
                                ""
                                + "<tr>"
                                + "<td>" + heading + "</td> <td></td><td></td>"
                                + "</tr>"
                                + "");
                        // sub is not reset inside the section, so once any heading has appeared,
                        // every later question in that section gets the in20 indent class.
                        sub = 1;
                    }

                    // The select names follow the QID_<QID>_A and QID_<QID>_SA pattern that the
                    // save branch reads back.
                    AppHelper.appendString(output,
                            ""
                            + "<tr>"
                            + "<td class='" + (sub == 1 ? "in20" : "") + "'>" + qrs.getString("Question") + "</td>"
                            + " <td><select name='QID_" + qrs.getString("QID") + "_A'>" + rating + "</select></td>"
                            + "<td><select name='QID_" + qrs.getString("QID") + "_SA'>" + rating + "</select></td>"
                            + "</tr>"
                            + "");

                }
                qrs.refreshRows();

                AppHelper.appendString(output, "</table>");

                // Section 2				
                AppHelper.appendString(output, ""
                        + "<h3 class=\"underline\">" + AppHelper.translateText(session, "Section 2") + ": "
                        + r.getString("Section2Title") + "</h3>"
                        + "<div class=\"messageview\">" + r.getString("Section2Preamble") + "</div>"
                        + "<table class=\"table table-condensed table-striped\">"
                        + "<tr><th>" + r.getString("Section2Title") + "</th> <th>Self Rating</th><th>Supervisor Rating</th></tr>"
                        + "");

                query = "select * from `appraisal_q` where "
                        + "`AID`='" + id + "' and `Section`=2";

                ResultSetWrapper qrs2 = db.query(query);

                // Heading and indent state are reset so section 2 grouping does not carry over
                // from section 1.
                sub = 0;
                heading = "";
                while (qrs2.next()) {
                    if (!heading.equalsIgnoreCase(qrs2.getString("HeadingTitle"))) {
                        heading = qrs2.getString("HeadingTitle");
                        AppHelper.appendString(output,
                                ""
                                + "<tr>"
                                + "<td>" + heading + "</td> <td></td><td></td>"
                                + "</tr>"
                                + "");
                        sub = 1;
                    }

                    AppHelper.appendString(output,
                            ""
                            + "<tr>"
                            + "<td class='" + (sub == 1 ? "in20" : "") + "'>" + qrs2.getString("Question") + "</td>"
                            + " <td><select name='QID_" + qrs2.getString("QID") + "_A'>" + rating + "</select></td>"
                            + "<td><select name='QID_" + qrs2.getString("QID") + "_SA'>" + rating + "</select></td>"
                            + "</tr>"
                            + "");

                }
                qrs2.refreshRows();

                // Section 3, which follows, has no stored questions. It shows one empty goal row
                // and an Add link whose jQuery handler appends further rows with the same g[], p[]
                // and td[] names, which the save branch reads as parallel arrays. Rows added by
                // the link are required and have a remove control, while the first row has
                // neither.
                AppHelper.appendString(output, "</table>");

                // Section 3		

                AppHelper.appendString(output, ""
                        + "<h3 class=\"underline\">" + AppHelper.translateText(session, "Section 3") + ": "
                        + r.getString("Section3Title") + "</h3>"
                        + "<div class=\"messageview\">" + r.getString("Section3Preamble") + "</div>"
                        + "");

                // make lines					
                AppHelper.appendString(output, ""
                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th style='width:50%'>" + AppHelper.translateText(session, "Goals/Purpose") + "</th>"
                        + "<th style='width:20%'>" + AppHelper.translateText(session, "Priority") + "</th>"
                        + "<th style='width:30%'>" + AppHelper.translateText(session, "Target Dates") + "</th>"
                        + "<th></th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\"" + scriptname + "section3lines\">"
                        + "<tr>"
                        + "<td><input maxlength='500' name='g[]' class='valid' style='width:100%' /></td>"
                        + "<td><input maxlength='10' name='p[]' class='valid' style='width:100%' /></td>"
                        + "<td><input maxlength='50' name='td[]' class='valid' style='width:100%'  /></td>"
                        + "<td></td>"
                        + "<tr>"
                        + "</tbody>"
                        + "</table>"
                        + "</div>"
                        // add another line tag			
                        + "<label class='right'><a "
                        + " onclick=\"$('#" + scriptname
                        + "section3lines').append('"
                        + "<tr> "
                        + "<td><input maxlength=\\'500\\' name=\\'g[]\\' class=\\'valid\\' style=\\'width:100%\\' required /></td>"
                        + "<td><input maxlength=\\'10\\' name=\\'p[]\\' class=\\'valid\\' style=\\'width:100%\\' required /></td>"
                        + "<td><input maxlength=\\'50\\' name=\\'td[]\\' class=\\'valid\\' style=\\'width:100%\\' required /></td>"
                        + "<td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'>"
                        + "<i class=\\'taskicon red fa fa-times \\'  /></span></td>"
                        + "</tr>"
                        + "')\">"
                        + "+ Add Goal/Purpose</a></label>"
                        + "");

                r.refreshRows();

                // The form footer is written with scriptname.
                AppHelper.writeFormFooter(output, session, scriptname);
                break;
        }

        // rpmode is passed along with the page title and output, so writeOutput knows which branch
        // produced the body.
        AppHelper.writeOutput(request, response, db, session,
                AppHelper.translateText(session, "Fill Appraisal Form"),
                output, rpmode);
    }

    // Returns the servlet name that is also passed to logSqlErrorNamed when a save fails.
    @Override
    public String getServletInfo() {
        return "Appraisal_Fill";
    }
}
