/*
 * Builds the page that creates appraisal form templates and stores what it submits. The default
 * branch renders a department select, title, HTML introduction and scale choice. Sections 1 and 2
 * each get a title, a preamble and a growable table of heading and question rows, while section 3
 * gets only a title and preamble because its goals are entered when the form is filled. A hidden
 * rpMode of 4 sends the submission to the save branch, which inserts an appraisals row and then
 * one appraisal_q row per non-blank question under the new AID.
 */
package appraisal;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.db.DbConnector;
import app.session.SessionSettings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Both the plain path and the .jsp path are mapped, so either name reaches this servlet.
 */
@WebServlet(name = "Appraisal_Register", urlPatterns = {"/Appraisal_Register", "/Appraisal_Register.jsp"})
public class AppraisalRegisterServlet extends BaseServlet {

    // Session and module access are checked first. Each rpMode branch only fills output or the
    // session message buffers, and the single writeOutput call at the end sends the page.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "539", true);

        String scriptname = AppHelper.getScriptName(request);
        StringBuilder output = new StringBuilder();
        // rpMode 1 to 3 leave output empty, 4 and 5 save a new form, and any other value shows the
        // creation form.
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
                    // Scale arrives as 1, 2 or 3 from the select rendered below. The fill page
                    // turns it into rating options of 1 to 5, 1 to 10, or 5 to 100 in steps of 5.
                    int scale = AppHelper.getIntParam(request, "Scale");
                    String deptid = AppHelper.getStringParam(request, "DeptID");
                    String title = AppHelper.getStringParam(request, "Title");
                    // Titles are read with getStringParam, while the main preamble and the three
                    // section preambles are read with getTextParam, matching the htmleditable text
                    // areas they come from.
                    String preamble = AppHelper.getTextParam(request, "Preamble");
                    String s1title = AppHelper.getStringParam(request, "Section1Title");
                    String s1preamble = AppHelper.getTextParam(request, "Section1Preamble");
                    String s2title = AppHelper.getStringParam(request, "Section2Title");
                    String s2preamble = AppHelper.getTextParam(request, "Section2Preamble");
                    String s3title = AppHelper.getStringParam(request, "Section3Title");
                    String s3preamble = AppHelper.getTextParam(request, "Section3Preamble");

                    // save the basics
                    String query = "" + "INSERT INTO `appraisals` set `AID`=NULL"
                            + ",`DeptID`='" + deptid + "'"
                            + ",`Scale`='" + scale + "'"
                            + ",`Title`='" + title + "'"
                            + ",`Preamble`='" + preamble + "'"
                            + ",`Section1Title`='" + s1title + "'"
                            + ",`Section1Preamble`='" + s1preamble + "'"
                            + ",`Section2Title`='" + s2title + "'"
                            + ",`Section2Preamble`='" + s2preamble + "'"
                            + ",`Section3Title`='" + s3title + "'"
                            + ",`Section3Preamble`='" + s3preamble + "'"
                            + "";

                    db.executeUpdate(query);

                    // The generated AID must be fetched right after the appraisals insert, before
                    // any question insert runs, so that each question below is stored under the
                    // form just created.
                    int aid = db.fetchLastInsertId();

                    // save section 1						
                    String h[] = AppHelper.getParamValues(request, "h1[]");
                    // h1[] and q1[] come from the two inputs in each section 1 row, so index t
                    // pairs one heading with its question.
                    String q[] = AppHelper.getParamValues(request, "q1[]");
                    String heading;
                    String question;

                    // The loop count comes from the number of headings, and questions are read at
                    // the same index, which holds when each posted row has both inputs as
                    // rendered. No posted h1[] values give a count of 0 and no section 1 rows.
                    int c = AppHelper.arrayLength(h);
                    if (c > 0) {
                        for (int t = 0; t < c; t++) {
                            // Both values go through escapeSqlString before being placed inside
                            // the quoted SQL text. Rows are skipped only when the question is
                            // blank, so a row with an empty heading is still stored. If it comes
                            // first, the fill page shows that question without a heading row.
                            heading = AppHelper.escapeSqlString(h[t]);
                            question = AppHelper.escapeSqlString(q[t]);
                            if (!AppHelper.isBlank(question)) {

                                // add sub quest				   
                                query = ""
                                        + "INSERT INTO `appraisal_q` set `QID`=NULL"
                                        + ",`AID`='" + aid + "'"
                                        + ",`Section`=1"
                                        + ",`HeadingTitle`='" + heading + "'"
                                        + ",`Question`='" + question + "'"
                                        + "";
                                // For example, rows ("Leadership", "Sets clear goals") and ("",
                                // "") give one appraisal_q row with Section 1. Its QID is
                                // generated by the insert.
                                db.executeUpdate(query);

                            }
                        }
                    }
                    // end save section 1

                    // save section 2						
                    h = AppHelper.getParamValues(request, "h2[]");
                    // The same h and q variables are reused for section 2's h2[] and q2[] arrays.
                    // The rows are stored the same way but with Section 2.
                    q = AppHelper.getParamValues(request, "q2[]");
                    // c is recounted from the section 2 headings. The section 1 count must not
                    // bound this loop.
                    c = AppHelper.arrayLength(h);
                    if (c > 0) {
                        for (int t = 0; t < c; t++) {
                            heading = AppHelper.escapeSqlString(h[t]);
                            question = AppHelper.escapeSqlString(q[t]);
                            if (!AppHelper.isBlank(question)) {

                                // add sub quest				   
                                query = ""
                                        + "INSERT INTO `appraisal_q` set `QID`=NULL"
                                        + ",`AID`='" + aid + "'"
                                        + ",`Section`=2"
                                        + ",`HeadingTitle`='" + heading + "'"
                                        + ",`Question`='" + question + "'"
                                        + "";
                                db.executeUpdate(query);
                            }
                        }
                    }

                    // end save section 2				
                    AppHelper.recordFormSubmission(request, db, session);

                    // The activity log entry names the created form by its new AID.
                    AppHelper.logActivity(request, session, db,
                            AppHelper.translate(session, "Created") + " "
                            + AppHelper.translate(session, "Appraisal Form") + " "
                            + AppHelper.translate(session, "with") + " ID:" + aid
                            + "");

                    // The success notice goes into the session header buffer and reaches the page
                    // through appendMessages after the try block.
                    session.setHeaderBuffer("Appraisal Form with ID:" + aid + " Created");
                } catch (SQLException e) {
                    // A database error is logged with the last query run and the name from
                    // getServletInfo. Any other exception's message goes to the footer buffer.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session,
                            this.getServletInfo());
                } catch (Exception e) {
                    session.setFooterBuffer(e.getMessage());
                }
                // Messages are appended after both the success and the failure paths.
                AppHelper.appendMessages(output, session, null);
                break;

            default:
                // The hidden rpMode of 4 routes this form's submission to the save branch.
                AppHelper.writeHiddenFields(output, session, scriptname, new String[]{
                    "rpMode", "4"
                });

                // The department select is preset to the session's own department, converted to
                // text by the + "" concatenation.
                AppHelper.addDeptSelect(output, session, session.getDeptId() + "", null);
                AppHelper.appendTextInputMaxLength(output, session, "Title", "", AppHelper.translateText(session, "Title"), 150);
                // The introduction uses the htmleditable class. The fill page writes it as stored
                // HTML.
                AppHelper.writeTextAreaField(output, session, "Preamble", "",
                        AppHelper.translateText(session, "Introduction/Instructions"), "htmleditable", false, "rows", "5");

                // Option values 1, 2 and 3 are the Scale codes stored with the form. Their labels
                // describe the range the fill page offers for each.
                AppHelper.writeFormGroup(output, session,
                        AppHelper.translateText(session, "Scale to use"),
                        "     <select class=\"form-control\" name=\"Scale\" >"
                        + "<option value=\"1\" >1-5</option>"
                        + "<option value=\"2\" >1-10</option>"
                        + "<option value=\"3\" >1-100</option>"
                        + "     </select>"
                );

                // Section 1
                AppHelper.appendString(output, ""
                        + "<h3 class=\"underline\">" + AppHelper.translateText(session, "Section 1") + "</h3>"
                );

                // KEY RESPONSIBILITIES is only a prefilled default and can be changed before
                // saving.
                AppHelper.appendTextInputMaxLength(output, session, "Section1Title", "KEY RESPONSIBILITIES", AppHelper.translateText(session, "SECTION 1 Title"), 150);

                // After this preamble comes the section 1 table with one heading and question row
                // and an Add link. Its jQuery onclick appends rows with the same h1[] and q1[]
                // names. The row markup sits inside a single-quoted JavaScript string, so its
                // quotes are written as \\' in Java. The browser requires a question in each row
                // but not a heading.
                AppHelper.writeTextAreaField(output, session, "Section1Preamble", "",
                        AppHelper.translateText(session, "SECTION 1 Preamble"),
                        "htmleditable", false, "rows", "3");

                // make lines					
                AppHelper.appendString(output, ""
                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th style='width:28%'>" + AppHelper.translateText(session, "Heading") + "</th>"
                        + "<th style='width:70%'>" + AppHelper.translateText(session, "Question") + "</th>"
                        + "<th></th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\"" + scriptname + "section1lines\">"
                        + "<tr>"
                        + "<td><input maxlength='150' name='h1[]' class='valid' style='width:100%' /></td>"
                        + "<td><input maxlength='500' name='q1[]' class='valid' style='width:100%' required /></td>"
                        + "<td><span class='link underline redcolor' onclick='$(this).parent().parent().remove()'>"
                        + "<i class='taskicon red fa fa-times '  /></span></td>"
                        + "<tr>"
                        + "</tbody>"
                        + "</table>"
                        + "</div>"
                        // add another line tag			
                        + "<label class='right'><a "
                        + " onclick=\"$('#" + scriptname + "section1lines').append('"
                        + "<tr> "
                        + "<td><input maxlength=\\'150\\' name=\\'h1[]\\' class=\\'valid\\' style=\\'width:100%\\' /></td>"
                        + "<td><input maxlength=\\'500\\' name=\\'q1[]\\' class=\\'valid\\' style=\\'width:100%\\' required /></td>"
                        + "<td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'>"
                        + "<i class=\\'taskicon red fa fa-times \\'  /></span></td>"
                        + "</tr>"
                        + "')\">"
                        + "+ Add Section 1 Question</a></label>"
                        + "");

                // Section 2				
                AppHelper.appendString(output, ""
                        + "<h3 class=\"underline\">" + AppHelper.translateText(session, "Section 2") + "</h3>"
                );

                // PERFORMANCE FACTORS is a prefilled default for the second section title.
                AppHelper.appendTextInputMaxLength(output, session, "Section2Title", "PERFORMANCE FACTORS", AppHelper.translateText(session, "SECTION 2 Title"), 150);

                // The section 2 table that follows uses h2[] and q2[], so the save branch reads
                // its rows separately from section 1's.
                AppHelper.writeTextAreaField(output, session, "Section2Preamble", "",
                        AppHelper.translateText(session, "SECTION 2 Preamble"),
                        "htmleditable", false, "rows", "3");

                // make lines					
                AppHelper.appendString(output, ""
                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th style='width:28%'>" + AppHelper.translateText(session, "Heading") + "</th>"
                        + "<th style='width:70%'>" + AppHelper.translateText(session, "Question") + "</th>"
                        + "<th></th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\"" + scriptname + "section2lines\">"
                        + "<tr>"
                        + "<td><input maxlength='150' name='h2[]' class='valid' style='width:100%' /></td>"
                        + "<td><input maxlength='500' name='q2[]' class='valid' style='width:100%' required /></td>"
                        + "<td><span class='link underline redcolor' onclick='$(this).parent().parent().remove()'>"
                        + "<i class='taskicon red fa fa-times '  /></span></td>"
                        + "<tr>"
                        + "</tbody>"
                        + "</table>"
                        + "</div>"
                        // add another line tag			
                        + "<label class='right'><a "
                        + " onclick=\"$('#" + scriptname + "section2lines').append('"
                        + "<tr> "
                        + "<td><input maxlength=\\'150\\' name=\\'h2[]\\' class=\\'valid\\' style=\\'width:100%\\'  /></td>"
                        + "<td><input maxlength=\\'500\\' name=\\'q2[]\\' class=\\'valid\\' style=\\'width:100%\\' required /></td>"
                        + "<td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'>"
                        + "<i class=\\'taskicon red fa fa-times \\'  /></span></td>"
                        + "</tr>"
                        + "')\">"
                        + "+ Add Section 2 Question</a></label>"
                        + "");

                // Section 3				
                AppHelper.appendString(output, ""
                        + "<h3 class=\"underline\">" + AppHelper.translateText(session, "Section 3") + "</h3>"
                );

                // Section 3 stores only its title and preamble here. Goals are entered as g[], p[]
                // and td[] rows when the form is filled.
                AppHelper.appendTextInputMaxLength(output, session, "Section3Title", "DEVELOPMENT GOALS", AppHelper.translateText(session, "SECTION 3 Title"), 150);

                AppHelper.writeTextAreaField(output, session, "Section3Preamble", "",
                        AppHelper.translateText(session, "SECTION 3 Preamble"),
                        "htmleditable", false, "rows", "3");

                // The form footer is written with scriptname.
                AppHelper.writeFormFooter(output, session, scriptname);
                break;
        }

        // rpmode is passed to writeOutput together with the page title and the collected output.
        AppHelper.writeOutput(request, response, db, session,
                AppHelper.translateText(session, "Create Appraisal Form"),
                output, rpmode);
    }

    // Returns the servlet name that is also passed to logSqlErrorNamed when a save fails.
    @Override
    public String getServletInfo() {
        return "Appraisal_Register";
    }
}
