/*
 * Serves the appraisal report listing. For rpMode 1, 2, 3 or 8 it builds one filtered query over
 * report rows joined to their forms and departments, then renders the matches as an HTML table,
 * XML, JSON or CSV. Modes 4 and 5 add nothing, and any other mode writes the search form whose
 * inputs supply the same request parameters. Blank filters are left out of the WHERE clause, and
 * text filters pass through sqlText before being quoted into the SQL. Each format writes an
 * opening, one fragment per row and a closing with the record count into a single buffer, which
 * writeOutput sends at the end; headless CSV gets no closing line.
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

@WebServlet(name = "Appraisal_Report_View", urlPatterns = {"/Appraisal_Report_View", "/Appraisal_Report_View.jsp"})
public class AppraisalReportView extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector db, SessionSettings sess) {
        // The session and module checks run before any request parameter is read. The details page
        // uses the same module code.
        AppHelper.checkSession(req, resp, sess, db);
        int rpMode;
        AppHelper.checkModuleAccess(req, sess, db, "542", true);
        String script = AppHelper.getScriptName(req);
        StringBuilder str = new StringBuilder();
        // rpMode picks both the branch below and the format that writeOutput is told to use. Any
        // value other than 1 to 5 or 8 falls to the default branch, which renders the search form.
        rpMode = AppHelper.getIntParam(req, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 8:
            {
                String SQL, RID, AID, DeptID, Title, StaffID, SStaffID, Date, DateObject, startDate, stopDate;
                Date = null;
                DateObject = null;
                RID = null;
                AID = null;
                DeptID = null;
                Title = null;
                StaffID = null;
                SStaffID = null;
                int reportCount = 0;
                int toggle = 0;
                startDate = AppHelper.startDate(req, sess);
                stopDate = AppHelper.stopDate(req, sess);
                DateObject = null;
                Date = null;
                // Each optional filter is read the same way. When the helper reports no value, the
                // filter becomes an empty string, which the isNotBlank checks below treat as no
                // filter.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "DateObject"))) {
                    DateObject = AppHelper.getStringParam(req, "DateObject");
                } else {
                    DateObject = "";
                }
                // A DateObject of "-1" blanks both dates. The date clause below needs a non-blank
                // startDate and a DateObject of From or To, so no date filter is applied in that
                // case.
                if ((DateObject.equalsIgnoreCase("-1"))) {
                    startDate = "";
                    stopDate = "";
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "RID"))) {
                    RID = AppHelper.getStringParam(req, "RID");
                } else {
                    RID = "";
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "AID"))) {
                    AID = AppHelper.getStringParam(req, "AID");
                } else {
                    AID = "";
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "DeptID"))) {
                    DeptID = AppHelper.getStringParam(req, "DeptID");
                } else {
                    DeptID = "";
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "Title"))) {
                    Title = AppHelper.getStringParam(req, "Title");
                } else {
                    Title = "";
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "StaffID"))) {
                    StaffID = AppHelper.getStringParam(req, "StaffID");
                } else {
                    StaffID = "";
                }
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(req, "SStaffID"))) {
                    SStaffID = AppHelper.getStringParam(req, "SStaffID");
                } else {
                    SStaffID = "";
                }
                // The comma join acts as an inner join: a report row is listed only when its form
                // exists and the form's DeptID matches a department row.
                SQL = "select `appraisal_r`.*,`appraisals`.`Title`, `depts`.`Name` as `Depts` from `appraisals`,`appraisal_r`,`depts` "
                        + "where `appraisals`.`AID`=`appraisal_r`.`AID` and `appraisals`.`DeptID`=`depts`.`ID`";
                // Each non-blank filter adds one AND condition, so filters narrow the result
                // together; AID=7 with StaffID=12 returns only rows matching both.
                if (AppHelper.isNotBlank(AID)) {
                    SQL = SQL + " and `appraisals`.`AID`='" + sqlText(AID) + "'";
                }
                if (AppHelper.isNotBlank(RID)) {
                    SQL = SQL + " and `appraisal_r`.`RID`='" + sqlText(RID) + "'";
                }
                if (AppHelper.isNotBlank(DeptID)) {
                    SQL = SQL + " and `appraisals`.`DeptID`='" + sqlText(DeptID) + "'";
                }
                // Title is the only partial match: it is wrapped in % wildcards, so "Annual"
                // matches "Mid Annual Review".
                if (AppHelper.isNotBlank(Title)) {
                    SQL = SQL + " and `appraisals`.`Title` like '%" + sqlText(Title) + "%'";
                }
                if (AppHelper.isNotBlank(StaffID)) {
                    SQL = SQL + " and `appraisal_r`.`StaffID`='" + sqlText(StaffID) + "'";
                }
                if (AppHelper.isNotBlank(SStaffID)) {
                    SQL = SQL + " and `appraisal_r`.`SStaffID`='" + sqlText(SStaffID) + "'";
                }
                // the date column is inserted as an identifier, so only the known columns are accepted
                if (AppHelper.isNotBlank(startDate) && AppHelper.isNotBlank(DateObject)
                        && (DateObject.equalsIgnoreCase("From") || DateObject.equalsIgnoreCase("To"))) {
                    // The column name goes between backticks exactly as sent, in whatever letter
                    // case, since the check above ignores case. BETWEEN includes both bounds.
                    SQL = SQL + " and `appraisal_r`.`" + DateObject + "` BETWEEN '" + sqlText(startDate) + "' AND '" + sqlText(stopDate) + "'";
                }
                // The query runs once and its rows are read in a single pass. Each mode's opening
                // is written before the loop so row fragments can be appended straight after it.
                ResultSetWrapper rsR = db.query(SQL);
                if (rpMode == 1) {
                    // The column order here must match the cells written for each row in the loop.
                    // The department and staff headings use the session's configurable labels
                    // rather than fixed text.
                    AppHelper.appendString(str, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr><th class=\"notaggregateable\" st=\"1\">ID</th><th  st=\"0\">Form ID</th><th st=\"0\">" + AppHelper.translate(sess, sess.getDepartmentLabel()) + "</th>    \n"
                            + "<th  st=\"0\">Title</th>"
                            + "<th class=\"aggdate\" st=\"3\">" + AppHelper.translate(sess, "From") + "</th>"
                            + "<th class=\"aggdate\" st=\"3\">" + AppHelper.translate(sess, "To") + "</th>"
                            + "<th st=\"5\">" + AppHelper.translate(sess, sess.getStaffLabel()) + "</th>"
                            + "<th st=\"5\">" + AppHelper.translate(sess, "Supervisor") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                } else if (rpMode == 2) {
                    AppHelper.appendString(str, "<data>");
                } else if (rpMode == 3) {
                    // The records array is left open here; it is closed and recordcount added
                    // after the loop.
                    AppHelper.appendString(str, "{\"status\":\"1\",\"records\":[");
                } else if (rpMode == 8) {
                    // The CSV header names the ten columns written per row. Two of them, StaffName
                    // and SStaffName, come from session lookups rather than from the query.
                    AppHelper.appendString(str, "RID,AID,Title,Depts,From,To,StaffID,StaffName,SStaffID,SStaffName");
                    AppHelper.appendString(str, "\n");
                }
                while (rsR.next()) {
                    if (toggle == 1) {
                        toggle = 0;
                    } else {
                        toggle = 1;
                    }
                    // The count is raised before any output, so the first row gets serial number
                    // 1. The JSON branch depends on this to leave the comma off only the first
                    // record.
                    reportCount++;
                    if (rpMode == 1) //HTML
                    {
                        // The first cell holds the form ID plus an info link to the details page
                        // keyed by RID. Dates in every format go through formatDateValid with the
                        // session's time zone offset and date format, and staff names are looked
                        // up by reading the ID columns as integers.
                        AppHelper.appendString(str, "<tr><td>" + rsR.getString("AID") + "<a href=\"Appraisal_Report_ViewDetails.jsp?_durl=1&ID="
                                + rsR.getString("RID") + "\" "
                                + " title=\"Report " + rsR.getString("RID") + " : " + AppHelper.escapeHtmlNumeric(rsR.getString("Title")) + "\" "
                                + "            ><i class=\"taskicon fa fa-info-circle\"/></a>"
                                + "</td>"
                                + "<td>" + rsR.getString("AID") + "</td>\t\n"
                                + "<td>" + AppHelper.escapeHtmlNumeric(rsR.getString("Depts")) + "</td>\t\n"
                                + "<td>" + AppHelper.escapeHtmlNumeric(rsR.getString("Title")) + "</td>"
                                + "<td>" + AppHelper.formatDateValid(sess.timeZoneOffset, sess.getDateFormat(), rsR.getString("From")) + "</td>\t\n"
                                + "<td>" + AppHelper.formatDateValid(sess.timeZoneOffset, sess.getDateFormat(), rsR.getString("To")) + "</td>\t\n"
                                + "<td>" + rsR.getString("StaffID") + " : " + sess.getStaffFullName(rsR.getInt("StaffID")) + "</td>"
                                + "<td>" + rsR.getString("SStaffID") + " : " + sess.getStaffFullName(rsR.getInt("SStaffID")) + "</td>"
                                + "</tr>");
                    }
                    if (rpMode == 2) // XML
                    {
                        // Each XML row is a self-closing Result element whose SN is the running
                        // count. Its text values pass through escapeHtmlNumeric.
                        AppHelper.appendString(str, "<Result SN=\"" + reportCount + "\" "
                                + "RID=\"" + rsR.getString("RID") + "\" " + "AID=\"" + rsR.getString("AID") + "\" "
                                + "Title=\"" + AppHelper.escapeHtmlNumeric(rsR.getString("Title")) + "\" "
                                + "Depts=\"" + AppHelper.escapeHtmlNumeric(rsR.getString("Depts")) + "\" "
                                + "From=\"" + AppHelper.formatDateValid(sess.timeZoneOffset, sess.getDateFormat(), rsR.getString("From")) + "\" "
                                + "To=\"" + AppHelper.formatDateValid(sess.timeZoneOffset, sess.getDateFormat(), rsR.getString("To")) + "\" "
                                + "StaffID=\"" + rsR.getString("StaffID") + "\" "
                                + "StaffName=\"" + AppHelper.escapeHtmlNumeric(sess.getStaffFullName(rsR.getInt("StaffID"))) + "\" "
                                + "SStaffID=\"" + rsR.getString("SStaffID") + "\" "
                                + "SStaffName=\"" + AppHelper.escapeHtmlNumeric(sess.getStaffFullName(rsR.getInt("SStaffID"))) + "\" "
                                + " />\t");
                    }
                    if (rpMode == 3) // JSON
                    {
                        // The separating comma goes before every record except the first, so no
                        // trailing comma has to be trimmed; three rows give {..},{..},{..}.
                        AppHelper.appendString(str, (reportCount == 1 ? "" : ",") + "{"
                                + "\"SN\":\"" + reportCount + "\" "
                                + ",\"RID\":\"" + rsR.getString("RID") + "\" "
                                + ",\"AID\":\"" + rsR.getString("AID") + "\" "
                                + ",\"Title\":\"" + AppHelper.escapeJsString(rsR.getString("Title")) + "\" "
                                + ",\"Depts\":\"" + AppHelper.escapeJsString(rsR.getString("Depts")) + "\" "
                                + ",\"From\":\"" + AppHelper.formatDateValid(sess.timeZoneOffset, sess.getDateFormat(), rsR.getString("From")) + "\" "
                                + ",\"To\":\"" + AppHelper.formatDateValid(sess.timeZoneOffset, sess.getDateFormat(), rsR.getString("To")) + "\" "
                                + ",\"StaffID\":\"" + rsR.getString("StaffID") + "\" "
                                + ",\"StaffName\":\"" + AppHelper.escapeJsString(sess.getStaffFullName(rsR.getInt("StaffID"))) + "\" "
                                + ",\"SStaffID\":\"" + rsR.getString("SStaffID") + "\" "
                                + ",\"SStaffName\":\"" + AppHelper.escapeJsString(sess.getStaffFullName(rsR.getInt("SStaffID"))) + "\" "
                        );
                        AppHelper.appendString(str, "}");
                    }
                    if (rpMode == 8) // CSV
                    {
                        // Text fields go through csvField, while IDs and formatted dates are
                        // written as they come, and each record ends with a newline.
                        AppHelper.appendString(str, rsR.getString("RID") + "," + rsR.getString("AID") + "," + AppHelper.csvField(rsR.getString("Title")) + "," + AppHelper.csvField(rsR.getString("Depts")) + "," + AppHelper.formatDateValid(sess.timeZoneOffset, sess.getDateFormat(), rsR.getString("From")) + "," + AppHelper.formatDateValid(sess.timeZoneOffset, sess.getDateFormat(), rsR.getString("To")) + "," + rsR.getString("StaffID") + "," + AppHelper.csvField(sess.getStaffFullName(rsR.getInt("StaffID"))) + "," + rsR.getString("SStaffID") + "," + AppHelper.csvField(sess.getStaffFullName(rsR.getInt("SStaffID"))));
                        AppHelper.appendString(str, "\n");
                    }
                }
                // Runs once the loop has consumed the result set, before the closing fragments are
                // written.
                rsR.refreshRows();
                if (rpMode == 1) {
                    AppHelper.appendString(str, "</tbody></table></div>");
                    // The count is cast to double because formatMoney takes a double, so the total
                    // shows in the money format.
                    AppHelper.appendString(str, AppHelper.totalsHtml(sess, AppHelper.translate(sess, "Total") + " " + AppHelper.translate(sess, "Records"), AppHelper.formatMoney((double) reportCount)));
                }
                if (rpMode == 2) {
                    // The Totals element is written just before the closing root tag, making it
                    // the last child of data.
                    AppHelper.appendString(str, "<Totals"
                            + " TotalRecords=\"" + AppHelper.formatMoney((double) reportCount) + "\""
                            + "/>"
                            + "</data>");

                }
                if (rpMode == 3) {
                    // recordcount equals the number of array entries and is written as a quoted
                    // string like the other values.
                    AppHelper.appendString(str, "],"
                            + "\"recordcount\":\"" + reportCount + "\" "
                            + "}");
                }
                // In headless mode the CSV ends after its last data row, with no count line.
                if (!sess.headlessMode && rpMode == 8) {
                    AppHelper.appendString(str, "\nRecordCount:," + reportCount + "\n");
                }
            }
            break;
            // Modes 4 and 5 leave the buffer empty, so writeOutput receives nothing but the title
            // and mode.
            case 4:
            case 5:
                break;
            // The default branch renders the search form. AID, Title, RID, StaffID, SStaffID and
            // DateObject are named here the same way the query branch reads them, and the search
            // box is set up with mode 4.
            default:
                AppHelper.writeSupplierPicker(str, sess, script);
                AppHelper.appendTextInput(str, sess, "AID", "", AppHelper.translate(sess, "Appraisal Form ID"));
                AppHelper.addEmptyDeptSelect(str, sess);
                AppHelper.appendHiddenInput(str, sess, "Title", AppHelper.translate(sess, "Form Title"));
                AppHelper.appendTextInput(str, sess, "RID", "", AppHelper.translate(sess, "Appraisal Report ID"));
                AppHelper.writePopupPicker(str, sess, "staffpicker", "StaffID", "", AppHelper.translate(sess, sess.getStaffLabel()));
                AppHelper.writePopupPicker(str, sess, "staffpicker", "SStaffID", "", AppHelper.translate(sess, "Supervisor"));
                // The three radios send DateObject as From, To or an empty value. From or To shows
                // the date range block and None hides it, matching the server side, which applies
                // a date filter only for From or To.
                AppHelper.writeFormGroup(str, sess, AppHelper.translate(sess, "Date") + " " + AppHelper.translate(sess, "parameter") + " "
                        + AppHelper.translate(sess, "to") + " " + AppHelper.translate(sess, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"From\" onclick=\"$('#" + script + "dateparameter').show('slow')\"     />"
                        + "Period-From &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"To\" onclick=\"$('#" + script + "dateparameter').show('slow')\"   />"
                        + "Period-To &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"\" onclick=\"$('#" + script + "dateparameter').hide()\" checked  />"
                        + "None/Ignore \n"
                        + "\t\t"
                        + "\n");
                // The script-name prefix on this id matches the selector in the radio handlers.
                // The block starts hidden because None is checked by default.
                AppHelper.appendString(str, "<div id=\"" + script + "dateparameter\"  style='display:none;'>   \n");
                AppHelper.appendEmptyDateRange(str, sess);
                AppHelper.appendString(str, "</div>");
                AppHelper.dataSearchBoxWithMode(str, sess, script, 4);
                break;
        }
        // Every branch ends here, so the title and rpMode decide how writeOutput wraps the buffer.
        AppHelper.writeOutput(req, resp, db, sess, AppHelper.translate(sess, "View Appraisal Forms"), str, rpMode);
    }

    // Prepares a value for a single-quoted SQL literal by doubling each backslash and then each
    // single quote, so O'Brien becomes O''Brien and a\b becomes a\\b. A null value is returned as
    // null.
    private static String sqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Returns the same name as the @WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "Appraisal_Report_View";
    }
}
