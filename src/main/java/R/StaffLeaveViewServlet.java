/*
 * Serves a leave-request report. It checks the session and module access, then either renders a
 * filter form or lists matching leave requests as an HTML table, XML, JSON or CSV, chosen by the
 * report mode. In listing modes the request parameters become a filter map.
 * DefaultReport.staffLeaveSelect turns that map into SQL, and the pager from AppHelper.createPager
 * sizes the page. One row loop formats each record for the current mode. Every branch appends to a
 * single StringBuilder that writeOutput sends at the end, so the header, row and trailer parts for
 * a mode must stay in step.
 */
package R;

import app.session.SessionSettings;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;
import app.db.DbConnector;
import app.db.ResultSetWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Mapped under both the bare path and a .jsp path, so requests to either URL reach this same
 * servlet and method.
 */
@WebServlet(
  name = "Staff_Leave_View",
  urlPatterns = {"/Staff_Leave_View", "/Staff_Leave_View.jsp"}
)
public class StaffLeaveViewServlet extends BaseServlet {
  // Returns the same text as the name given in the servlet mapping.
  @Override
  public String getServletInfo() {
    return "Staff_Leave_View";
  }

  // Overrides the BaseServlet hook with the connector and session settings already supplied. It
  // builds the whole body in html and hands it to writeOutput together with the mode, so the
  // framing matches the chosen format.
  @Override
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector connector,
      SessionSettings settings) {
    // The session and module checks run before any filter is read or any query is issued; module
    // access is checked against code 526.
    AppHelper.checkSession(request, response, settings, connector);
    AppHelper.checkModuleAccess(request, settings, connector, "526", true);
    final String scriptName = AppHelper.getScriptName(request);
    final StringBuilder html = new StringBuilder();
    // The mode read from rpMode selects the switch branch below and is passed to writeOutput at
    // the end.
    final int mode = AppHelper.getReportMode(request, "rpMode");
    // The filter values start empty and are declared outside the switch. The list branch
    // overwrites each one, and the form branch never reads them.
    String DateObject = "";
    String ID = "";
    String StaffID = "";
    String ApprovalStatus = "";
    String LeaveType = "";
    String DeptID = "";
    String ReasonForLeave = "";
    String HOD_Supervisor_Remarks = "";
    
    // modes 1 (html), 2 (xml), 3 (json) and 8 (csv) list the records; 4 and 5 output nothing;
    // any other mode shows the filter form
    switch (mode) {
      case 3:
      case 2:
      case 1:
      case 8:
        // The date bounds come from the shared request helpers and may be cleared below when the
        // date column is -1.
        String startdate = AppHelper.startDate(request, settings);
        String stopdate = AppHelper.stopDate(request, settings);
        // With no date column given, the filter falls back to DateOfRequest, which is the radio
        // button the form checks by default.
        if (AppHelper.hasValue(AppHelper.getRequestValue(request, "DateObject"))) {
          DateObject = AppHelper.getRequestParam(request, "DateObject");
        } else {
          DateObject = "DateOfRequest";
        }
        // A DateObject of -1 turns date filtering off. Both bounds become empty, so neither
        // startDate nor stopDate reaches the filter map, while DateObject itself is still added
        // because -1 is not blank.
        if (DateObject.equalsIgnoreCase("-1")) {
          startdate = "";
          stopdate = "";
        }
        // Each optional filter follows one pattern. The raw value is tested with hasValue and read
        // through getRequestParam only when present; otherwise it stays empty and is later left
        // out of the map.
        if (AppHelper.hasValue(AppHelper.getRequestValue(request, "ID"))) {
          ID = AppHelper.getRequestParam(request, "ID");
        } else {
          ID = "";
        }
        if (AppHelper.hasValue(AppHelper.getRequestValue(request, "StaffID"))) {
          StaffID = AppHelper.getRequestParam(request, "StaffID");
        } else {
          StaffID = "";
        }
        if (AppHelper.hasValue(AppHelper.getRequestValue(request, "ApprovalStatus"))) {
          ApprovalStatus = AppHelper.getRequestParam(request, "ApprovalStatus");
        } else {
          ApprovalStatus = "";
        }
        if (AppHelper.hasValue(AppHelper.getRequestValue(request, "LeaveType"))) {
          LeaveType = AppHelper.getRequestParam(request, "LeaveType");
        } else {
          LeaveType = "";
        }
        if (AppHelper.hasValue(AppHelper.getRequestValue(request, "DeptID"))) {
          DeptID = AppHelper.getRequestParam(request, "DeptID");
        } else {
          DeptID = "";
        }
        if (AppHelper.hasValue(AppHelper.getRequestValue(request, "ReasonForLeave"))) {
          ReasonForLeave = AppHelper.getRequestParam(request, "ReasonForLeave");
        } else {
          ReasonForLeave = "";
        }
        if (AppHelper.hasValue(AppHelper.getRequestValue(request, "HOD_Supervisor_Remarks"))) {
          HOD_Supervisor_Remarks = AppHelper.getRequestParam(request, "HOD_Supervisor_Remarks");
        } else {
          HOD_Supervisor_Remarks = "";
        }
        // Only non-blank filters become keys, so staffLeaveSelect sees a missing key rather than
        // an empty string. For example, StaffID=17 with DateObject=-1 and nothing else yields
        // exactly the keys StaffID, DateObject and orderby.
        Map<String, String> query = new HashMap<String, String>();
        if (AppHelper.isNotBlank(ID)) {
          query.put("ID", ID);
        }
        if (AppHelper.isNotBlank(DeptID)) {
          query.put("DeptID", DeptID);
        }
        if (AppHelper.isNotBlank(ReasonForLeave)) {
          query.put("ReasonForLeave", ReasonForLeave);
        }
        if (AppHelper.isNotBlank(HOD_Supervisor_Remarks)) {
          query.put("HOD_Supervisor_Remarks", HOD_Supervisor_Remarks);
        }
        if (AppHelper.isNotBlank(ApprovalStatus)) {
          query.put("ApprovalStatus", ApprovalStatus);
        }
        if (AppHelper.isNotBlank(LeaveType)) {
          query.put("LeaveType", LeaveType);
        }
        if (AppHelper.isNotBlank(StaffID)) {
          query.put("StaffID", StaffID);
        }
        if (AppHelper.isNotBlank(startdate)) {
          query.put("startDate", startdate);
        }
        if (AppHelper.isNotBlank(stopdate)) {
          query.put("stopDate", stopdate);
        }
        if (AppHelper.isNotBlank(DateObject)) {
          query.put("DateObject", DateObject);
        }
        // orderby is set to 1 on every request, whatever the request contains.
        query.put("orderby", "1");
        // createPager derives the select hint and the limit clause from the request and settings.
        // The hint goes right after SELECT and the limit clause is appended after the built query.
        final QueryInfo pager = AppHelper.createPager(request, settings);
        final String SQL = "SELECT " + pager.selectHint() + 
        DefaultReport.staffLeaveSelect(query);
        // SQLCOUNT is the paged query itself. It is what runs here, and it is also the text passed
        // to the page-navigation builders of each format.
        final String SQLCOUNT = SQL + " " + pager.limitClause;
        final ResultSetWrapper rs = connector.query(SQLCOUNT);
        int rowCount = 0;
        int altcolor = 0;
        // The update and edit rights are decided once per request from access codes 528 and 525.
        // They are combined with each row's status inside the loop.
        int showUpdate = 0;
        if (settings.isAccessAllowedCsv("528")) {
          showUpdate = 1;
        }
        int showEdit = 0;
        if (settings.isAccessAllowedCsv("525")) {
          showEdit = 1;
        }
        // The header columns are written in the same order as the cells each row emits. The Loc
        // column appears only when multi-office location is 1, and the row loop tests the same
        // setting, so header and cell counts match.
        if (mode == 1) {
          AppHelper.appendText(html, "<div  class=\"scrolldiv table-responsive\">"
                  + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                  + "<thead>" + "<tr>" 
                  + "<th class=\"notaggregateable\" st=\"1\">ID" + "</th>" + "<th st=\"0\">" 
                  + AppHelper.translate(settings, "Status") + "</th>"
                  + "<th st=\"0\">" 
                  + AppHelper.translate(settings, "LeaveType") + "</th>"
                  + " " 
                  + "<th class=\"aggdate\" st=\"3\" >" 
                  + AppHelper.translate(settings, "Date Of Request") + "</th>  "
                  + "<th st=\"0\">" 
                  + AppHelper.translate(settings, "Days Requested") + "</th>    \n"
                  + "<th class=\"aggdate\" st=\"3\">" 
                  + AppHelper.translate(settings, "Start Date") + "</th>"
                  + "<th class=\"aggdate\" st=\"3\">" 
                  + AppHelper.translate(settings, "End Date") + "</th>"
                  + "<th st=\"0\">" 
                  + AppHelper.translate(settings, "Reason For Leave") + "</th>    \n"
                  + "<th st=\"0\">" 
                  + AppHelper.translate(settings, "HOD/Supervisor Remarks") + "</th>    \n" 
                  + "<th st=\"5\">" 
                  + AppHelper.translate(settings, settings.getStaffLabel()) + "</th>"
                  + "<th st=\"0\">" 
                  + AppHelper.translate(settings, "Designation") + "</th>    \n"
                  + "<th st=\"0\">" 
                  + AppHelper.translate(settings, settings.getDepartmentLabel()) + "</th>    \n" 
                  + (settings.getMultiOfficeLocation() == 1 ? "<th title='" + AppHelper.translate(settings, settings.getOfficeLocationLabel())
                          + "' st=\"1\">" + AppHelper.translate(settings, "Loc") + "</th>" : "")
                  + "                " + "</tr>" + "</thead>"
                  + "<tbody>");
        }
        // XML and JSON open their envelope with page navigation built from the same paged query,
        // so the records can follow directly.
        if (mode == 2) {
          AppHelper.appendText(html, "<data>" + AppHelper.buildPageNavXml(settings, connector, pager, SQLCOUNT));
        }
        if (mode == 3) {
          // The JSON object is left open here. Records go inside the records array, and the
          // closing bracket, recordcount and final brace are added after the loop.
          AppHelper.appendText(html, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, connector, pager, SQLCOUNT) + ",\"records\":[");
        }
        // The CSV header names the columns in the exact order the row loop writes them. StaffID
        // and StaffName are separate here, while the HTML table joins them in one cell.
        if (mode == 8) {
          AppHelper.appendText(html,"ID,ApprovalStatus,LeaveType,StaffID,StaffName,DaysRequested,DateOfRequest,"+
            "StartDate,EndDate,HOD_Supervisor_Remarks,ReasonForLeave,Depts");
            AppHelper.appendText(html, "\n");
        }
        // The result set is read once, and rowCount ends as the number of rows on this page of
        // results, not the total number matched.
        while (rs.next()) {
          // appends one record to the output
          if (altcolor == 1) {
            altcolor = 0;
          } else {
            altcolor = 1;
          }
          // rowCount is raised before any output, so the first record gets SN 1, and the JSON
          // separator test sees 1 on the first row.
          rowCount += 1;
          int iscompleted = 0;
          if (showUpdate == 1 && rs.getInt("ApprovalStatus") == 0) {
            iscompleted = 1;
          }
          int iseditable = 0;
          // A row gets an edit link only when the user holds edit access and the row's status is
          // 0, which the table shows as Pending. Rows with status 1 or -1 get no edit link.
          if (showEdit == 1 && rs.getInt("ApprovalStatus") == 0) {
            iseditable = 1;
          }
          String lvtype = "";
          // Leave-type codes 1 to 9 map to translated names, the same codes the form's Leave-Type
          // select submits. Any other code leaves lvtype empty in every format.
          switch (rs.getInt("LeaveType")) {
            case (1):
              lvtype = AppHelper.translate(settings, "Annual");
              break;
            case (2):
              lvtype = AppHelper.translate(settings, "Sick");
              break;
            case (3):
              lvtype = AppHelper.translate(settings, "Maternity");
              break;
            case (4):
              lvtype = AppHelper.translate(settings, "Paternity");
              break;
            case (5):
              lvtype = AppHelper.translate(settings, "Casual");
              break;
            case (6):
              lvtype = AppHelper.translate(settings, "Vacation");
              break;
            case (7):
              lvtype = AppHelper.translate(settings, "Compensational");
              break;
            case (8):
              lvtype = AppHelper.translate(settings, "Compassionate");
              break;
            case (9):
              lvtype = AppHelper.translate(settings, "Others");
              break;              
          }
          // The ID cell carries a details link and, for editable rows, an edit link. The status
          // cell shows one icon for 1, 0 or -1 and none for any other value. Every date goes
          // through formatDisplayDate with the session time-zone offset and date format, as in the
          // other formats.
          if (mode == 1) {
            AppHelper.appendText(html, "<tr><td>" + rs.getString("ID") + ""
                    + "<a href=\"Staff_Leave_ViewDetails.jsp?_durl=1&"
                    + "ID=" + rs.getString("ID") + "\" "
                    + " title=\"Details of  Leave-Request with ID:" + rs.getString("ID") + "\" "
                    + "            ><i class=\"taskicon fa fa-info-circle\"/></a>"
                    + (iseditable == 1 ? "<a href=\"Staff_Leave_Edit.jsp?_durl=1&"
                            + "ID=" + rs.getString("ID") + "\" "
                            + " title=\"Edit Leave-Request with ID:" + rs.getString("ID") + "\" "
                            + "            ><i class=\"taskicon fa fa-pencil\"/></a>" : "")
                    + "</td>"
                    + "\t\t<td>" + (rs.getInt("ApprovalStatus") == 1 ? "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>" : "")
                    + (rs.getInt("ApprovalStatus") == 0 ? "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>" : "")
                    + (rs.getInt("ApprovalStatus") == -1 ? "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />" : "")
                    + "</td>\t\n"
                    + "<td>" + lvtype + "</td>" + "<td>" + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateOfRequest")) + "</td>\t\n"
                    + "<td>" + rs.getString("DaysRequested") + "</td>\t\n"
                    + "<td>" + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("StartDate")) + "</td>" + "<td>"
                    + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("EndDate")) + "</td>" + "<td>"
                    + AppHelper.escapeXmlAttr(rs.getString("ReasonForLeave")) + "</td>" + "<td>" + AppHelper.escapeXmlAttr(rs.getString("HOD_Supervisor_Remarks")) + "</td>" + "<td>"
                    + rs.getString("StaffID") + " : " + AppHelper.escapeXmlAttr(rs.getString("StaffName")) + "</td>" + "<td>" + AppHelper.escapeXmlAttr(rs.getString("Designation")) + "</td>" + "<td>"
                    + AppHelper.escapeXmlAttr(rs.getString("Depts")) + "</td>\t\n"
                    + (settings.getMultiOfficeLocation() == 1 ? "<td>" + rs.getString("LocationID") + " : " + settings.getLocationName(rs.getInt("LocationID")) + "</td>" : "")
                    + "</tr>");
          }
          // Each XML record is a self-closed Result element whose SN is the running row number.
          // ApprovalStatus stays the raw code here, while LeaveType carries the translated name.
          if (mode == 2) {
            AppHelper.appendText(html, "<Result SN=\"" + rowCount + "\" "
                    + "ID=\"" + rs.getString("ID") + "\" "
                    + "ApprovalStatus=\"" + rs.getString("ApprovalStatus") + "\" "
                    + "LeaveType=\"" + lvtype + "\" "
                    + "StaffID=\"" + rs.getString("StaffID") + "\" "                    
                    + "StaffName=\"" + AppHelper.escapeXmlAttr(rs.getString("StaffName")) + "\" "                    
                    + "DaysRequested=\"" + rs.getString("DaysRequested") + "\" "
                    + "DateOfRequest=\"" + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateOfRequest")) + "\" "
                    + "StartDate=\"" + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("StartDate")) + "\" "
                    + "EndDate=\"" + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("EndDate")) + "\" "
                    + "HOD_Supervisor_Remarks=\"" + AppHelper.escapeXmlAttr(rs.getString("HOD_Supervisor_Remarks")) + "\" "
                    + "ReasonForLeave=\"" + AppHelper.escapeXmlAttr(rs.getString("ReasonForLeave")) + "\" "
                    + "Depts=\"" + AppHelper.escapeXmlAttr(rs.getString("Depts")) + "\" "
                    + " />\t");
          }
          //json
          if (mode == 3) {
            // A comma precedes every record except the one with rowCount 1, so no comma stands
            // before the first element or after the last. For three rows the array reads
            // {…},{…},{…}.
            AppHelper.appendText(html, (rowCount == 1 ? "" : ",") + "{" 
                    + "\"SN\":\"" + rowCount + "\" "
                    + ",\"ID\":\"" + rs.getString("ID") + "\" "
                    + ",\"ApprovalStatus\":\"" + rs.getString("ApprovalStatus") + "\" "
                    + ",\"LeaveType\":\"" + lvtype + "\" "
                    + ",\"StaffID\":\"" + rs.getString("StaffID") + "\" "                    
                    + ",\"StaffName\":\"" + AppHelper.escapeJson(rs.getString("StaffName")) + "\" "                    
                    + ",\"DaysRequested\":\"" + rs.getString("DaysRequested") + "\" "
                    + ",\"DateOfRequest\":\"" + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateOfRequest")) + "\" "
                    + ",\"StartDate\":\"" + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("StartDate")) + "\" "
                    + ",\"EndDate\":\"" + AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("EndDate")) + "\" "
                    + ",\"HOD_Supervisor_Remarks\":\"" + AppHelper.escapeJson(rs.getString("HOD_Supervisor_Remarks")) + "\" "
                    + ",\"ReasonForLeave\":\"" + AppHelper.escapeJson(rs.getString("ReasonForLeave")) + "\" "
                    + ",\"Depts\":\"" + AppHelper.escapeJson(rs.getString("Depts")) + "\" "
                    + ""
             );
             // The record's closing brace is appended separately, after the field list that ends
             // with Depts.
             AppHelper.appendText(html, "}");
          }
          //csv
          if (mode == 8) {
            // Free-text columns pass through csvField, while the ID, status code, leave name,
            // StaffID, day count and dates are joined as they come.
            AppHelper.appendText(html,rs.getString("ID")
              + "," + rs.getString("ApprovalStatus")
              + ","+ lvtype
              + "," + rs.getString("StaffID")
              + "," + AppHelper.csvField(rs.getString("StaffName"))
              + "," + rs.getString("DaysRequested")
              + ","+ AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("DateOfRequest"))
              + ","+ AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("StartDate"))
              + ","+ AppHelper.formatDisplayDate(settings.timeZoneOffset, settings.getDateFormat(), rs.getString("EndDate"))
              + ","+ AppHelper.csvField(rs.getString("HOD_Supervisor_Remarks"))
              + ","+ AppHelper.csvField(rs.getString("ReasonForLeave"))              
              + ","+ AppHelper.csvField(rs.getString("Depts")));
             // Each CSV record ends with its own newline, so the trailer below begins on a fresh
             // line.
             AppHelper.appendText(html, "\n");
          }
        }
        rs.refreshRows();
        // The trailers close what the header opened for each mode: the table and its div for HTML,
        // the data element for XML, and the array and object for JSON.
        if (mode == 1) {
          AppHelper.appendText(html, "</tbody></table></div>");
          // Page selection and a totals line follow the table. The total shown is this page's
          // rowCount, formatted with formatCount.
          AppHelper.appendText(html, AppHelper.pageSelectDefault(settings, connector, pager, SQLCOUNT));
          AppHelper.appendText(html, AppHelper.pagerTotalsHtml(settings, pager, 
                  AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.formatCount(rowCount)));
        }
        if (mode == 2) {
          AppHelper.appendText(html, "<Totals TotalRecords=\"" + AppHelper.formatCount(rowCount) + "\"/></data>");
        }
        // recordcount is written as a quoted string, like every other JSON value in this output.
        if (mode == 3) {
          AppHelper.appendText(html, "],\"recordcount\":\"" + rowCount + "\" " + "}");
        }
        // In headless mode the CSV ends after the last record line. Otherwise a blank line, a line
        // such as RecordCount:,3 for three rows, and the CSV page navigation follow the records.
        if (mode == 8 && !settings.headlessMode) {
          AppHelper.appendText(html,"\nRecordCount:,"+rowCount+"\n");
          AppHelper.appendText(html, AppHelper.buildPageNavCsv(settings, connector, pager, SQLCOUNT));        
        }
        break;
      // html stays empty here, so writeOutput receives an empty body together with mode 4 or 5.
      case 5:
      case 4:
        break;
      default:
        // The form fields use the parameter names the list branch reads: DateObject, ID, StaffID,
        // ApprovalStatus, LeaveType, ReasonForLeave and HOD_Supervisor_Remarks.
        AppHelper.appendFilterHeader(html, settings, scriptName);
        // The two radio buttons submit DateOfRequest or StartDate as DateObject, and either one
        // shows the date-range block. DateOfRequest is checked by default to match the list
        // branch's fallback.
        AppHelper.appendFormGroup(html, settings,AppHelper.translate(settings, "Date") + " " +
                AppHelper.translate(settings, "parameter") + " " 
                + AppHelper.translate(settings, "to") + " " + AppHelper.translate(settings, "use"),
                "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateOfRequest\""
                + " onclick=\"$('#" + scriptName + "dateparameter').show('slow')\" checked    "
                + "/>Date Of Request "
                + "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"StartDate\""
                + " onclick=\"$('#" + scriptName + "dateparameter').show('slow')\"   />"
                + "Leave Start Date \n" + "\t\t\n");
        // date parameters
        AppHelper.appendText(html, "<div id=\"" + scriptName + "dateparameter\" >   \n");
        // writes the common html for date controls
        AppHelper.appendDefaultDateRange(html, settings);
        // The div closed here wraps the date range, and its id is built from scriptName so the
        // radio buttons' onclick handlers can find it.
        AppHelper.appendText(html, "</div>");
        // ID and StaffID are pre-filled from the current request when present. The two selects
        // below always start at their Any option.
        AppHelper.appendTextField(html, settings, "ID", AppHelper.hasValue(AppHelper.getRequestValue(request, "ID")) ? AppHelper.getRequestParam(request, "ID") : "", AppHelper.translate(settings, "ID"));
        AppHelper.appendPickerField(html, settings, "staffpicker", "StaffID", AppHelper.hasValue(AppHelper.getRequestValue(request, "StaffID")) ? AppHelper.getRequestParam(request, "StaffID") : "", AppHelper.translate(settings,settings.getStaffLabel()));
        AppHelper.appendDeptFilter(html, settings);
        // The option values 1, 0 and -1 match the codes the row loop shows as Approved, Pending
        // and Canceled icons. Choosing Any submits an empty value, which is blank and so is left
        // out of the filter map.
        AppHelper.appendFormGroup(html, settings, AppHelper.translate(settings, "Approval Status") ,"<select class=\"form-control\" name=\"ApprovalStatus\"><option value=\"\">" + AppHelper.translate(settings, "Any") + "</option>"
                + "<option value=\"1\"  >" + AppHelper.translate(settings, "Approved") + "</option>"
                + "<option value=\"0\"   >" + AppHelper.translate(settings, "Pending") + "</option>"
                + "<option value=\"-1\"   >" + AppHelper.translate(settings, "Canceled") + "</option>"
                + "</select>");
        // The option values 1 to 9 must stay in step with the switch in the row loop that turns
        // stored codes back into names.
        AppHelper.appendFormGroup(html, settings, AppHelper.translate(settings, "Leave-Type"),"<select class=\"form-control\" name=\"LeaveType\"><option value=\"\">" + AppHelper.translate(settings, "Any") + "</option>"
                + "    <option value=\"1\" >" + AppHelper.translate(settings, "Annual") + "</option>"
                + "    <option value=\"2\" >" + AppHelper.translate(settings, "Sick") + "</option>"
                + "    <option value=\"3\" >" + AppHelper.translate(settings, "Maternity") + "</option>"
                + "    <option value=\"4\" >" + AppHelper.translate(settings, "Paternity") + "</option>"
                + "    <option value=\"5\" >" + AppHelper.translate(settings, "Casual") + "</option>"
                + "    <option value=\"6\" >" + AppHelper.translate(settings, "Vacation") + "</option>"
                + "    <option value=\"7\" >" + AppHelper.translate(settings, "Compensational") + "</option>"
                + "    <option value=\"8\" >" + AppHelper.translate(settings, "Compassionate") + "</option>"
                + "    <option value=\"9\" >" + AppHelper.translate(settings, "Others") + "</option>"
                + "" + "</select>");
        // These two free-text fields feed the ReasonForLeave and HOD_Supervisor_Remarks filters,
        // which are added to the map only when non-blank.
        AppHelper.appendLabeledField(html, settings, "ReasonForLeave", AppHelper.translate(settings, "Reason For Leave"));
        AppHelper.appendLabeledField(html, settings, "HOD_Supervisor_Remarks", AppHelper.translate(settings, "HOD/Supervisor Remarks"));
        AppHelper.appendFormFooter(html, settings, scriptName,4);
    }
    // Runs for every mode: after a listing, after the filter form and after the empty modes,
    // always with the translated title View Leave-Requests.
    AppHelper.writeOutput(request, response, connector, settings, AppHelper.translate(settings,"View Leave-Requests"), html, mode);
  }
}
