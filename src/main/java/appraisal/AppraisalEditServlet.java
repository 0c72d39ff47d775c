/*
 * Edits an appraisal form template and its question lines, keyed by AID. Without a mode, it loads
 * the appraisals row joined to its department and, only when HasResult is 0, renders a form that
 * posts rpMode 5 back to the same script. Modes 4 and 5 check the CSRF token and recheck that the
 * form is still editable. They then update the header columns, delete every appraisal_q row for
 * the AID and insert the submitted non-blank questions for sections 1 and 2. Modes 1 to 3 do
 * nothing. Outcomes are reported through the settings header and footer buffers before
 * writeOutput.
 */
package appraisal;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(name = "Appraisal_Edit", urlPatterns = {"/Appraisal_Edit", "/Appraisal_Edit.jsp"})
public class AppraisalEditServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        // Session and module access are checked before any branch runs, including the save branch.
        AppHelper.checkModuleAccess(request, settings, db, "539", true);

        // The script name is used both as the form target and as a prefix for the question table
        // ids, such as <script>section1lines, so each "Add" link appends to its own table.
        String formAction = AppHelper.getScriptName(request);

        StringBuilder outputBuf2 = new StringBuilder();

        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1, 2, 3:
                break;

            case 4, 5:
            {
                try {
                    if (false) throw new SQLException();
                    // The CSRF token is checked before anything is read from or written to the
                    // database.
                    AppHelper.checkCsrfToken(request, db, settings);
                    int idx = 0;
                    String AID = AppHelper.getTextParam(request, "ID");
                    ResultSetWrapper rs = db.query("select `appraisals`.*, `depts`.`Name` as `Depts` from `appraisals`,`depts` where `appraisals`.`DeptID`=`depts`.`ID` and `AID`='" + AID + "'");
                    // A save is refused when no row matches or HasResult is non-zero, using the
                    // same rule that hides the form below. The ConnectionException is caught by
                    // the generic handler, and its message becomes the footer, so no update runs.
                    if (!rs.next() || rs.getInt("HasResult") != 0) {
                        rs.refreshRows();
                        throw new ConnectionException("Item Not Found or no longer editable ");
                    }
                    rs.refreshRows();
                    // Scale is taken as an integer. The form offers 1, 2 and 3 for the 1-5, 1-10
                    // and 1-100 scales.
                    int Scale = AppHelper.getIntValue(request, "Scale");
                    String DeptID = AppHelper.getTextParam(request, "DeptID");
                    String Title = AppHelper.getTextParam(request, "Title");
                    // Preamble texts come from the htmleditable text areas and are read raw, then
                    // passed through escapeSqlString before they enter the SQL. Titles are read
                    // with getTextParam instead.
                    String Preamble = AppHelper.escapeSqlString(AppHelper.getRawParam(request, "Preamble"));
                    String Section1Title = AppHelper.getTextParam(request, "Section1Title");
                    String Section1Preamble = AppHelper.escapeSqlString(AppHelper.getRawParam(request, "Section1Preamble"));
                    String Section2Title = AppHelper.getTextParam(request, "Section2Title");
                    String Section2Preamble = AppHelper.escapeSqlString(AppHelper.getRawParam(request, "Section2Preamble"));
                    String Section3Title = AppHelper.getTextParam(request, "Section3Title");
                    String Section3Preamble = AppHelper.escapeSqlString(AppHelper.getRawParam(request, "Section3Preamble"));

                    db.executeUpdate("update `appraisals` set "
                            + " `DeptID`='" + DeptID + "'"
                            + ",`Scale`='" + Scale + "'"
                            + ",`Title`='" + Title + "'"
                            + ",`Preamble`='" + Preamble + "'"
                            + ",`Section1Title`='" + Section1Title + "'"
                            + ",`Section1Preamble`='" + Section1Preamble + "'"
                            + ",`Section2Title`='" + Section2Title + "'"
                            + ",`Section2Preamble`='" + Section2Preamble + "'"
                            + ",`Section3Title`='" + Section3Title + "'"
                            + ",`Section3Preamble`='" + Section3Preamble + "'"
                            + " where `AID`='" + AID + "'");
                    // Questions are replaced wholesale: every row for this AID is deleted and the
                    // submitted lines are inserted again. Rows removed in the browser therefore
                    // disappear, and the new rows follow the order they were submitted in.
                    db.executeUpdate("delete from `appraisal_q` where `AID`='" + AID + "'");

                    // h1[] and q1[] are parallel arrays from the section 1 table. The loop runs
                    // over the heading count and indexes questions with the same idx. A pair is
                    // skipped only when its question is blank. For example, headings A and B with
                    // questions Q1 and "" insert just A/Q1, while a blank heading is still stored.
                    String[] sections = AppHelper.getParamValues(request, "h1[]");
                    String[] values = AppHelper.getParamValues(request, "q1[]");
                    int count = AppHelper.arrayLength(sections);
                    if (count > 0) {
                        for (idx = 0; idx < count; idx++) {
                            String sectn = AppHelper.escapeSqlString(sections[idx]);
                            String valuex = AppHelper.escapeSqlString(values[idx]);
                            if (!AppHelper.isBlank(valuex)) {
                                //Save data
                                String sql = "INSERT INTO `appraisal_q` set `QID`=NULL,`AID`='" + AID + "'"
                                        + ",`Section`=" + 1 + ""
                                        + ",`HeadingTitle`='" + sectn + "'"
                                        + ",`Question`='" + valuex + "'";
                                db.executeUpdate(sql);
                            }
                        }
                    }
                    // Section 2 repeats the same steps with h2[] and q2[] and Section 2. No
                    // section 3 arrays are read, because the form offers section 3 only a title
                    // and a preamble.
                    sections = AppHelper.getParamValues(request, "h2[]");
                    values = AppHelper.getParamValues(request, "q2[]");
                    count = AppHelper.arrayLength(sections);
                    if (count > 0) {
                        for (idx = 0; idx < count; idx++) {
                            String sectn = AppHelper.escapeSqlString(sections[idx]);
                            String valuex = AppHelper.escapeSqlString(values[idx]);
                            if (!AppHelper.isBlank(valuex)) {
                                //Save data
                                String sql = "INSERT INTO `appraisal_q` set `QID`=NULL,`AID`='" + AID + "'"
                                        + ",`Section`=" + 2 + ""
                                        + ",`HeadingTitle`='" + sectn + "'"
                                        + ",`Question`='" + valuex + "'";
                                db.executeUpdate(sql);
                            }
                        }
                    }

                    // The submission record, the activity log and the success header are reached
                    // only when every write above finished without an exception.
                    AppHelper.recordFormSubmission(request, db, settings);
                    AppHelper.logActivity(request, settings, db, AppHelper.translateText(settings, "Updated") + " " + AppHelper.translateText(settings, "Appraisal Form") + " " + AppHelper.translateText(settings, "with") + " ID:" + AID);

                    settings.setHeaderBuffer("Appraisal Form with ID:" + AID + " Updated");

                } catch (SQLException s) {
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), s, settings, this.getServletInfo());
                } catch (Exception e) {
                    settings.setFooterBuffer(e.getMessage());
                }
                // A reply is appended on both the success and the failure paths.
                AppHelper.appendReply(outputBuf2, settings, null);
                break;
            }
            //Without mode
            default:
                //EditForm

                {
                    String AID = AppHelper.getStringParam(request, "ID");
                    ResultSetWrapper rs = db.query("select `appraisals`.*, `depts`.`Name` as `Depts` from `appraisals`,`depts` where `appraisals`.`DeptID`=`depts`.`ID` and `AID`='" + AID + "'");
                    if (rs.next()) {

                        // Only a form with HasResult equal to 0 is editable, which matches the
                        // save guard. Both refusal branches below set the same footer text the
                        // save branch uses.
                        if (rs.getInt("HasResult") == 0) {

                            // The hidden rpMode of 5 sends the submitted form to the save branch.
                            AppHelper.appendHiddenFields(outputBuf2, settings, formAction, "rpMode", "5");

                            AppHelper.appendReadOnlyField(outputBuf2, settings, "ID", rs.getString("AID"), "Form ID");

                            AppHelper.addDeptSelect(outputBuf2, settings, rs.getString("DeptID"), null);

                            AppHelper.appendTextInputMaxLength(outputBuf2, settings, "Title", rs.getString("Title"), AppHelper.translate(settings, "Title"), 150);
                            AppHelper.appendTextAreaField(outputBuf2, settings, "Preamble", rs.getString("Preamble"), AppHelper.translate(settings, "Introduction/Instructions"), "htmleditable", false, "rows", "5");

                            // The stored Scale preselects its option: 1 gives 1-5, 2 gives 1-10
                            // and 3 gives 1-100. A value outside 1 to 3 marks no option as
                            // selected.
                            AppHelper.appendFormGroup(outputBuf2, settings, AppHelper.translate(settings, "Scale to use"), "     <select class=\"form-control\" name=\"Scale\" >"
                                    + "<option value=\"1\" " + (rs.getInt("Scale") == 1 ? " selected" : "") + ">1-5</option>"
                                    + "<option value=\"2\" " + (rs.getInt("Scale") == 2 ? " selected" : "") + ">1-10</option>"
                                    + "<option value=\"3\" " + (rs.getInt("Scale") == 3 ? " selected" : "") + ">1-100</option>"
                                    + "     </select>");


                            AppHelper.appendString(outputBuf2, "<h3 class=\"underline\">" + AppHelper.translate(settings, "Section 1") + "</h3>");
                            AppHelper.appendTextInputMaxLength(outputBuf2, settings, "Section1Title", rs.getString("Section1Title"), AppHelper.translate(settings, "SECTION 1 Title"), 150);

                            AppHelper.appendTextAreaField(outputBuf2, settings, "Section1Preamble", rs.getString("Section1Preamble"), AppHelper.translate(settings, "SECTION 1 Preamble"), "htmleditable", false, "rows", "3");

                            AppHelper.appendString(outputBuf2, "\t<div ><table class=\"table table-condensed table-striped\" ><thead><tr>"
                                    + "<th style='width:28%'>" + AppHelper.translate(settings, "Heading") + "</th>"
                                    + "<th style='width:70%'>" + AppHelper.translate(settings, "Question") + "</th>"
                                    + "<th></th></tr></thead><tbody  id=\"" + formAction + "section1lines\">");
                            // Each stored section 1 question becomes an editable row. Its inputs
                            // are named h1[] and q1[], matching the arrays the save loop reads.
                            // Values are attribute-escaped, the question is required, lengths are
                            // capped at 150 and 500, and the cross removes the row on the client.
                            ResultSetWrapper rsL = db.query("select * from `appraisal_q` where `AID`='" + AID + "' and `Section`=1");
                            while (rsL.next()) {
                                AppHelper.appendString(outputBuf2, "<tr><td><input value='" + AppHelper.escapeAttr(rsL.getString("HeadingTitle")) + "' maxlength='150' name='h1[]' class='valid' style='width:100%' /></td><td><input value='" + AppHelper.escapeAttr(rsL.getString("Question")) + "' maxlength='500' name='q1[]' class='valid' style='width:100%' required /></td><td><span class='link underline redcolor' onclick='$(this).parent().parent().remove()'><i class='taskicon red fa fa-times '  /></span></td></tr>");
                            }
                            rsL.refreshRows();
                            // The link appends a blank row with the same input names. Its quotes
                            // are written as \' because the markup sits inside a single-quoted
                            // JavaScript string within an HTML attribute.
                            AppHelper.appendString(outputBuf2, "</tbody></table></div><label class='right'><a  onclick=\"$('#" + formAction + "section1lines').append('"
                                    + "<tr> <td><input maxlength=\\'150\\' name=\\'h1[]\\' class=\\'valid\\' style=\\'width:100%\\' /></td><td><input maxlength=\\'500\\' name=\\'q1[]\\' class=\\'valid\\' style=\\'width:100%\\' required /></td><td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td></tr>"
                                    + "')\">+ Add Section 1 Question</a></label>");


                            AppHelper.appendString(outputBuf2, "<h3 class=\"underline\">" + AppHelper.translate(settings, "Section 2") + "</h3>");
                            AppHelper.appendTextInputMaxLength(outputBuf2, settings, "Section2Title", rs.getString("Section2Title"), AppHelper.translate(settings, "SECTION 2 Title"), 150);

                            AppHelper.appendTextAreaField(outputBuf2, settings, "Section2Preamble", rs.getString("Section2Preamble"), AppHelper.translate(settings, "SECTION 2 Preamble"), "htmleditable", false, "rows", "3");

                            AppHelper.appendString(outputBuf2, "\t<div ><table class=\"table table-condensed table-striped\" ><thead><tr>"
                                    + "<th style='width:28%'>" + AppHelper.translate(settings, "Heading") + "</th>"
                                    + "<th style='width:70%'>" + AppHelper.translate(settings, "Question") + "</th>"
                                    + "<th></th></tr></thead><tbody  id=\"" + formAction + "section2lines\">");
                            // Section 2 rows follow the section 1 pattern with Section 2 and the
                            // names h2[] and q2[].
                            rsL = db.query("select * from `appraisal_q` where `AID`='" + AID + "' and `Section`=2");
                            while (rsL.next()) {
                                AppHelper.appendString(outputBuf2, "<tr><td><input value='" + AppHelper.escapeAttr(rsL.getString("HeadingTitle")) + "' maxlength='150' name='h2[]' class='valid' style='width:100%' /></td><td><input value='" + AppHelper.escapeAttr(rsL.getString("Question")) + "' maxlength='500' name='q2[]' class='valid' style='width:100%' required /></td><td><span class='link underline redcolor' onclick='$(this).parent().parent().remove()'><i class='taskicon red fa fa-times '  /></span></td></tr>");
                            }
                            rsL.refreshRows();
                            AppHelper.appendString(outputBuf2, "</tbody></table></div><label class='right'><a  onclick=\"$('#" + formAction + "section2lines').append('"
                                    + "<tr> <td><input maxlength=\\'150\\' name=\\'h2[]\\' class=\\'valid\\' style=\\'width:100%\\'  /></td><td><input maxlength=\\'500\\' name=\\'q2[]\\' class=\\'valid\\' style=\\'width:100%\\' required /></td><td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td></tr>"
                                    + "')\">+ Add Section 2 Question</a></label>");

                            // Section 3 has only a title and a preamble, with no question table.
                            AppHelper.appendString(outputBuf2, "<h3 class=\"underline\">" + AppHelper.translate(settings, "Section 3") + "</h3>");
                            AppHelper.appendTextInputMaxLength(outputBuf2, settings, "Section3Title", rs.getString("Section3Title"), AppHelper.translate(settings, "SECTION 3 Title"), 150);

                            AppHelper.appendTextAreaField(outputBuf2, settings, "Section3Preamble", rs.getString("Section3Preamble"), AppHelper.translate(settings, "SECTION 3 Preamble"), "htmleditable", false, "rows", "3");

                            rs.refreshRows();

                            AppHelper.appendSubmitControls(outputBuf2, settings, formAction);
                        } else {
                            settings.setFooterBuffer("Item Not Found or no longer editable ");
                            rs.refreshRows();
                        }
                    } else {
                        settings.setFooterBuffer("Item Not Found or no longer editable ");
                        rs.refreshRows();
                    }
                }
        }

        // The page title is "Edit Appraisal Form" for every mode, including the save reply.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Edit Appraisal Form"), outputBuf2, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Appraisal_Edit";
    }

}
