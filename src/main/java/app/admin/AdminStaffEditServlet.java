/*
 * Renders an admin form for editing one staff record and applies the edit when that form is
 * submitted. renderPage checks the session and module access, then branches on the integer rpMode
 * parameter. Modes 4 and 5 read the posted fields and build an UPDATE on `staff`; when custom
 * fields produce a set clause, they also update `staff_cust`, then log the change. Modes 1 to 3
 * add nothing. Any other mode loads the record and writes a four-tab form whose hidden rpMode is
 * 5, so submitting it lands in the update branch. Both branches fill one StringBuilder, which
 * writeOutput sends with the title and mode.
 */
package app.admin;

import app.error.ConnectionException;

import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

/**
 * Both the servlet path and the .jsp-style path map to this servlet, so either URL reaches the
 * same handler.
 */
@WebServlet(name="Admin_StaffEdit", urlPatterns={"/Admin_StaffEdit", "/Admin_StaffEdit.jsp"})
public class AdminStaffEditServlet extends BaseServlet {
    // No-argument constructor so the servlet container can create the instance.
    public AdminStaffEditServlet() {
    }

    // Entry point called by BaseServlet with the shared connector and session; every branch ends
    // in the single writeOutput call at the bottom.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector data, SessionSettings session) {
        // Checks the session first, before any parameter is read or any query runs.
        AppHelper.checkSession(request, response, session, data);
        // Checks access against the module list "172,174" before either branch can read or change
        // data.
        AppHelper.checkModuleAccess2(request, session, data, "172,174", true);
        // The script name doubles as form target and as the prefix of every element id below,
        // keeping ids like "<action>tab1" distinct per page.
        String action = AppHelper.getScriptName(request);
        // Held as a string because it is concatenated straight into the SQL text.
        String locationId = "";
        // Collects all HTML and messages for this request; it is also passed to the custom-field
        // helpers, which can write into it.
        StringBuilder buffer = new StringBuilder();
        // The mode chooses the branch and is also handed to writeOutput at the end.
        int x = AppHelper.getIntParam(request, "rpMode");
        switch (x) {
            // These modes write nothing here, so writeOutput receives an empty buffer.
            case 1, 2, 3 -> {
            }
            case 4, 5 -> {
                try {
                    if (false) throw new SQLException();
                    AppHelper.applySettings(request, data, session);
                    // Sessions allowed module 172 may move the record to any posted location; all
                    // others get their own session location.
                    if (session.isAccessAllowed(172)) {
                        locationId = AppHelper.readIntParam(request, "LocationID") + "";
                    } else {
                        locationId = session.getLocationId() + "";
                    }
                    // A posted LocationID that reads as 0 falls back to the session location. For
                    // example, LocationID=0 gives "0", which is replaced by the session's id.
                    if (locationId.equals("0")) {
                        locationId = session.getLocationId() + "";
                    }
                    // The record to update comes from the ID field that the form renders
                    // read-only.
                    int id = AppHelper.readIntParam(request, "ID");
                    // record ID 1 is always kept at location 1
                    if (id == 1) {
                        if (!locationId.equals("1")) {
                            locationId = "1";
                        }
                    }
                    // Blank department or level values fall back to the editing user's own
                    // department and level from the session.
                    String deptID = AppHelper.readStringParam(request, "DeptID");
                    String level = AppHelper.readStringParam(request, "Level");
                    if (AppHelper.isBlankValue(deptID)) {
                        deptID = session.getDeptId() + "";
                    }
                    if (AppHelper.isBlankValue(level)) {
                        level = session.getLevel() + "";
                    }
                    String designation = AppHelper.readStringParam(request, "Designation");
                    String title = AppHelper.readStringParam(request, "Title");
                    String firstName = AppHelper.readStringParam(request, "FirstName");
                    String middleName = AppHelper.readStringParam(request, "MiddleName");
                    String lastName = AppHelper.readStringParam(request, "LastName");
                    String exMail = AppHelper.readStringParam(request, "ExMail");
                    String mobile = AppHelper.readStringParam(request, "MobileNumber");
                    // Address is cut to 200 characters, matching the textarea's maxlength of 200
                    // in the form.
                    String address = AppHelper.readLimitedParam(request, "Address", 200);
                    // The date is placed in the SQL without surrounding quotes, so a value v
                    // becomes 'v' and a blank one becomes the literal NULL.
                    String dob = AppHelper.readStringParam(request, "DateOfBirth");
                    if (AppHelper.isNotBlank(dob)) {
                        dob = "'" + dob + "'";
                    } else {
                        dob = "NULL";
                    }
                    String sex = AppHelper.readStringParam(request, "Sex");
                    String imageFile = AppHelper.readStringParam(request, "Photo");
                    // A blank gender, for example from the form's empty "Select" option, is stored
                    // as M.
                    if (AppHelper.isBlankValue(sex)) {
                        sex = "M";
                    }
                    // Status is copied only when the raw parameter is numeric; any other or
                    // missing value stores 0. The form's toggle posts 1 or 0.
                    String stat = "0";
                    if (AppHelper.isNumeric(AppHelper.getRawParam(request, "Status"))) {
                        stat = AppHelper.readStringParam(request, "Status");
                    }
                    // These payroll and identity fields are read here and written unchanged into
                    // the SET list below.
                    String employeeID = AppHelper.readStringParam(request, "EmployeeID");

                    // Same quoting rule as the birth date: 'v' or NULL, because the column is
                    // written unquoted in the query.
                    String datehired = AppHelper.readStringParam(request, "DateEmployed");
                    if (AppHelper.isNotBlank(datehired)) {
                        datehired = "'" + datehired + "'";
                    } else {
                        datehired = "NULL";
                    }
                    // Salaries are doubles and are written using Java's text form, so a posted
                    // 1500 is stored as '1500.0'.
                    double grossSalary = AppHelper.readDoubleParam(request, "GrossAnnualSalary");
                    double bsalary = AppHelper.readDoubleParam(request, "BasicSalary");
                    String bankName = AppHelper.readStringParam(request, "BankName");
                    String bankAcct = AppHelper.readStringParam(request, "BankAccount");
                    String sortCode = AppHelper.readStringParam(request, "SortCode");
                    String pfa = AppHelper.readStringParam(request, "PFA");
                    String psa = AppHelper.readStringParam(request, "PSA");
                    // Both name checks run after all reads but before any SQL. The exception is
                    // caught by the generic catch below, so its message goes to the footer and no
                    // row changes.
                    if (AppHelper.isBlankValue(firstName)) {
                        throw new ConnectionException("FirstName not provided");
                    }
                    if (AppHelper.isBlankValue(lastName)) {
                        throw new ConnectionException("LastName not provided");
                    }
                    // Each checked payroll checkbox posts its item ID under PayrollItems[]. The
                    // IDs are joined into one comma list.
                    String[] payitems = AppHelper.getParamValues(request, "PayrollItems[]");
                    String payitemsS = "";
                    if (payitems != null && payitems.length > 0) {
                        payitemsS = AppHelper.joinArray(",", payitems);
                    }
                    String payAmtConc = "";
                    // Builds a value list parallel to the ID list. Each item's amount comes from
                    // its "<id>_V" input, in the same order. For example, items 3 and 7 with
                    // 3_V=12.5 and 7_V=40 give "3,7" and "12.5,40.0".
                    if (payitems != null && payitems.length > 0) {
                        for (String itemID : payitems) {
                            double itemAmt = AppHelper.readDoubleParam(request, itemID + "_V");
                            if (payAmtConc.isEmpty()) {
                                payAmtConc = itemAmt + "";
                            } else {
                                payAmtConc += "," + itemAmt;
                            }
                        }
                    }
                    // The SET list is built column by column. DateOfBirth comes last and has no
                    // trailing comma, so the optional Photo clause starts with its own comma.
                    String query = "update `staff`  set";
                    query = query + " `LocationID`='" + locationId + "',";
                    query = query + " `DeptID`= '" + deptID + "',";
                    query = query + "`Level`= '" + level + "',";
                    query = query + "`Designation`= '" + designation + "',";
                    query = query + " `MobileNumber`='" + mobile + "',";
                    query = query + " `Title`='" + title + "',";
                    query = query + " `FirstName`='" + firstName + "',";
                    query = query + " `MiddleName`='" + middleName + "',";
                    query = query + " `LastName`='" + lastName + "',";
                    query = query + "`ExMail`= '" + exMail + "',";
                    query = query + "`Status`='" + stat + "' , ";
                    query = query + "`Sex`='" + sex + "' , ";
                    query = query + "`Address`='" + address + "', ";

                    query = query + "`EmployeeID`='" + employeeID + "',";
                    query = query + "`GrossAnnualSalary`='" + grossSalary + "',";
                    query = query + "`BasicSalary`='" + bsalary + "',";
                    query = query + "`BankName`='" + bankName + "',";
                    query = query + "`BankAccount`='" + bankAcct + "',";
                    query = query + "`SortCode`='" + sortCode + "',";
                    query = query + "`PFA`='" + pfa + "',";
                    query = query + "`PSA`='" + psa + "',";
                    query = query + "`DateEmployed`=" + datehired + ",";

                    // Only the joined item list goes through escapeSqlString before it is
                    // embedded.
                    query = query + "`PayrollItems`='" + AppHelper.escapeSqlString(payitemsS) + "',";
                    // Stored in the same order as PayrollItems; the form later pairs the two lists
                    // by index.
                    query = query + "`PayrollValues`='" + payAmtConc + "',";
                    query = query + "`DateOfBirth`=" + dob + "";
                    // Photo is updated only when a file name was posted, so submitting without a
                    // new picture keeps the stored one.
                    if (AppHelper.isNotBlank(imageFile)) {
                        query = query + " ,`Photo`='" + imageFile + "' ";
                    }

                    // The row is chosen by ID. Sessions without module 172 access are further
                    // limited to rows at their own location, so a row elsewhere is not matched.
                    query = query + " where `ID`=" + id;
                    if (!session.isAccessAllowed(172)) {
                        query = query + " and `LocationID`=" + session.getLocationId();
                    }
                    data.executeUpdate(query);
                    // Custom-field values go to the separate `staff_cust` table, keyed by `__ID`
                    // equal to the staff ID.
                    String upcustQuery = "update `staff_cust`  set ";
                    // The helper builds the SET clause for the staff custom fields from the
                    // request and may also write into the buffer.
                    String upcustSetClause = AppHelper.buildCustomFieldClause("staff", -2, null, request, buffer, session, data);
                    upcustQuery = upcustQuery + upcustSetClause;
                    upcustQuery = upcustQuery + " where `__ID`=" + id;
                    // `staff_cust` is filtered by location through a subquery on `staff`, since
                    // the location check uses staff's LocationID.
                    if (!session.isAccessAllowed(172)) {
                        upcustQuery = upcustQuery + " and `__ID` in (select `ID` from `staff` where `LocationID`=" + session.getLocationId() + ")";
                    }
                    // Runs only when there is a clause; an empty one would leave "set  where ..."
                    // and the statement could not run.
                    if (!upcustSetClause.equalsIgnoreCase("")) {
                        data.executeUpdate(upcustQuery);
                    }

                    // Logging and the success header run only if both updates completed without
                    // throwing.
                    AppHelper.logFormSubmission(request, data, session);
                    AppHelper.logActivity(request, session, data, AppHelper.translateWord(session,
                            "Updated") + " " + AppHelper.translateWord(session,
                                    session.getStaffLabel()) + " " + AppHelper.translateWord(session, "with") + " ID:" + id);
                    // The header confirms the update with the record's ID, using the session's
                    // staff label.
                    session.setHeaderBuffer("" + session.getStaffLabel() + " account with ID: " + id + "  Updated ");
                } catch (SQLException ex) {
                    // SQL failures are logged with the last query the connector ran and this
                    // servlet's info name.
                    AppHelper.logSqlErrorNamed(data.getLastQuery(), ex, session, this.getServletInfo());
                } catch (Exception ex) {
                    // Any other failure, including the missing-name checks, shows its message in
                    // the footer.
                    session.setFooterBuffer(ex.getMessage());
                }
                // Runs after success or failure and copies the session messages into the page
                // buffer.
                AppHelper.appendMessages(buffer, session, null);
            }
            default -> {
                // The ID comes from the request. For sessions without module 172 access a
                // LocationID filter is added, so a record at another location returns no row and
                // shows "not found".
                String staffId = AppHelper.getIdParam(request, "ID");
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("ID", staffId);
                if (!session.isAccessAllowed(172)) {
                    paramMap.put("LocationID", session.getLocationId() + "");
                }
                // Loads the staff row together with its custom-field columns, which the Additional
                // Info tab reads from the same result.
                ResultSetWrapper rs = data.query("SELECT " + DefaultReport.selectStaffWithCustom(paramMap));
                if (rs.next()) {
                    // The hidden rpMode of 5 routes the submitted form into the update branch.
                    AppHelper.appendHiddenParams(buffer, session, action, new String[] { "rpMode", "5" });
                    // Opens four tabs. The Payroll tab link is hidden when the appkeylevel
                    // property is above 0; its pane below uses the same test.
                    AppHelper.appendHtml(buffer, "<div id=\"" + action + "tabul\" class=\"nav-tabs-custom\">"
                            + "<ul class=\"nav nav-tabs\" >"
                            + "<li class=\"active\"><a href=\"#" + action
                            + "tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + AppHelper.translatePhrase(session, "Main Info") + "</span></a></li>"
                            + "<li style=\"" + (session.appProperties.getIntValue("appkeylevel") > 0 ? "display:none" : "") + "\"><a href=\"#" + action + "tab5\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + AppHelper.translatePhrase(session, "Payroll Info") + "</span></a></li>"
                            + "<li><a href=\"#" + action + "tab3\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + AppHelper.translatePhrase(session, "Additional Info") + "</span></a></li> "
                            + "<li><a href=\"#" + action + "tab4\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + AppHelper.translatePhrase(session, "Photo/Picture") + "</span></a></li> "
                            + "</ul> "
                            + "<div class=\"tab-content\">"
                            + "");
                    AppHelper.appendHtml(buffer, "     <div id=\"" + action + "tab1\" class=\"tab-pane active\">");
                    // Shown read-only but still posted as ID, which the update branch uses to pick
                    // the row.
                    AppHelper.appendReadOnlyTextInputWithId(buffer, session, "ID", rs.getString("ID"), AppHelper.translatePhrase(
                            session, session.getStaffLabel()) + "-ID", action + "SUID");
                    // Posts 1 when enabled and 0 when disabled, which pass the numeric Status
                    // check on save.
                    AppHelper.appendToggleField(buffer, session, "Status", "1", "0", rs.getInt("Status") == 1,
                            AppHelper.translatePhrase(session, "Status(enable/disable)"), null, new String[] {  });
                    AppHelper.appendTextFieldMax(buffer, session, "Title", rs.getString("Title"),
                            AppHelper.translatePhrase(session, "Title"), 15);
                    AppHelper.appendRequiredTextInputMaxLength(buffer, session, "FirstName", rs.getString("FirstName"),
                            AppHelper.translatePhrase(session, "First Name"), 30);
                    AppHelper.appendTextFieldMax(buffer, session, "MiddleName", rs.getString("MiddleName"),
                            AppHelper.translatePhrase(session, "Middle Name"), 30);
                    AppHelper.appendRequiredTextInputMaxLength(buffer, session, "LastName", rs.getString("LastName"),
                            AppHelper.translatePhrase(session, "Last Name"), 30);
                    AppHelper.appendMobileField(buffer, session, "MobileNumber", rs.getString("MobileNumber"),
                            AppHelper.translatePhrase(session, "Mobile Number"));
                    AppHelper.appendEmailField(buffer, session, "ExMail", rs.getString("ExMail"),
                            AppHelper.translatePhrase(session, "E-Mail Address"));
                    AppHelper.appendTextArea(buffer, session, "Address", rs.getString("Address"),
                            AppHelper.translatePhrase(session, "Address"), null, true, new String[] { "rows",
                                    "2", "maxlength", "200" });

                    // The blank option is preselected when the stored Sex is blank; the update
                    // branch stores a blank choice as M.
                    AppHelper.writeFormGroup(buffer, session,
                            AppHelper.translatePhrase(session, "Gender"), "    <select name=\"Sex\" >"
                                    + "<option value=\"\" " + (AppHelper.isBlankValue(rs.getString("Sex")) ? " selected" : "")
                                    + ">" + AppHelper.translatePhrase(session, "Select") + "</option>"
                                    + "<option value=\"M\"" + (AppHelper.isSameValue(rs.getString("Sex"), "M") ? " selected" : "")
                                    + " >" + AppHelper.translatePhrase(session, "Male") + "</option>"
                                    + "<option value=\"F\"" + (AppHelper.isSameValue(rs.getString("Sex"), "F") ? " selected" : "")
                                    + " >" + AppHelper.translatePhrase(session, "Female") + "</option>"
                                    + "    </select>" + " \t");

                    // A blank stored date is replaced by "-1" before formatting. The date part of
                    // the record's DateTime is passed as a second date.
                    String customDtPkr = rs.getString("DateOfBirth");
                    if (AppHelper.isBlankValue(customDtPkr)) {
                        customDtPkr = "-1";
                    }
                    AppHelper.appendDateField(buffer, session, "DateOfBirth", AppHelper.formatDateForZone(session.timeZoneOffset, customDtPkr, AppHelper.datePart(rs.getString("DateTime"))),
                            AppHelper.formatDateInZone(session.timeZoneOffset, AppHelper.datePart(rs.getString("DateTime"))), AppHelper.translatePhrase(session, "Date of Birth"));

                    AppHelper.appendTextFieldMax(buffer, session, "EmployeeID", rs.getString("EmployeeID"),
                            AppHelper.translatePhrase(session, "Employee No"), 15);
                    // designation text
                    AppHelper.appendTextInput(buffer, session, "Designation", rs.getString("Designation"),
                            AppHelper.translatePhrase(session, "Designation"));
                    // The same variable is reused for the employment date, with the same
                    // blank-to-"-1" handling.
                    customDtPkr = rs.getString("DateEmployed");
                    if (AppHelper.isBlankValue(customDtPkr)) {
                        customDtPkr = "-1";
                    }
                    AppHelper.appendDateField(buffer, session, "DateEmployed", AppHelper.formatDateForZone(session.timeZoneOffset, customDtPkr, AppHelper.datePart(rs.getString("DateTime"))),
                            AppHelper.formatDateInZone(session.timeZoneOffset, AppHelper.datePart(rs.getString("DateTime"))), AppHelper.translatePhrase(session, "Date Employed"));

                    //add dept list (select)
                    AppHelper.addDeptSelect(buffer, session, rs.getString("DeptID"), null);

                    // The location select is given "172", the same module that governs location
                    // choice on save.
                    AppHelper.addLocationSelectWithHandler(buffer, session, rs.getString("LocationID"), "172");
                    // Closes the Main Info pane and opens the Payroll pane, hidden under the same
                    // appkeylevel test as its tab link.
                    AppHelper.appendHtml(buffer, " \n       "
                            + "</div><div id=\"" + action + "tab5\" class=\"tab-pane\" style=\"" + (session.appProperties.getIntValue("appkeylevel") > 0 ? "display:none" : "") + "\"> "
                            + "");
                    //add level list (select)
                    AppHelper.addLevelSelect(buffer, session, rs.getString("Level"), null);
                    //end add level list (select)
                    AppHelper.appendAmountFieldWithOptions(buffer, session, "GrossAnnualSalary", rs.getRoundedDouble("GrossAnnualSalary"),
                            session.getCurrencyHtmlEntity(), AppHelper.translatePhrase(session, "Gross Annual Salary"), false, action, new String[] { "id",
                        "" + action + "gs" });
                    // Each amount input gets an id of action plus "gs" or "bs", so the two salary
                    // fields can be told apart on the page.
                    AppHelper.appendAmountFieldWithOptions(buffer, session, "BasicSalary", rs.getRoundedDouble("BasicSalary"),
                            session.getCurrencyHtmlEntity(), AppHelper.translatePhrase(session, "Basic Periodic Salary"), false, action, new String[] { "id",
                        "" + action + "bs" });
                    AppHelper.appendTextInput(buffer, session, "BankName", rs.getString("BankName"), AppHelper.translatePhrase(
                            session, "Bank Name"));
                    AppHelper.appendTextFieldMax(buffer, session, "BankAccount", rs.getString("BankAccount"),
                            AppHelper.translatePhrase(session, "Bank Account"), 12);
                    AppHelper.appendTextFieldMax(buffer, session, "SortCode", rs.getString("SortCode"),
                            AppHelper.translatePhrase(session, "Sort Code"), 12);
                    AppHelper.appendTextInput(buffer, session, "PFA", rs.getString("PFA"),
                            AppHelper.translatePhrase(session,
                                    "Pension Funds Administrator(PFA)"));
                    AppHelper.appendTextInput(buffer, session, "PSA", rs.getString("PSA"),
                            AppHelper.translatePhrase(session,
                                    "Pension Scheme Account(PSA)"));

                    // The payroll heading and table are hidden when the PayrollMode setting is 0.
                    // They are still rendered, so their inputs are still posted.
                    AppHelper.appendHtml(buffer, "<h3 class=\"redcolor left underline\" style=\"" + (session.getSettingInt("PayrollMode") == 0 ? "display:none" : "") + "\">"
                            + AppHelper.translatePhrase(session, "PayRoll Items") + ""
                            + "</h3>"
                            + "<div class=\"scrolldiv\" style=\"" + (session.getSettingInt("PayrollMode") == 0 ? "display:none" : "") + "\">"
                            + "      \n"
                            + "<table id=\"" + action + "itemtable\" class=\"table table-condensed table-striped\" >"
                            + "       <thead>"
                            + "<tr>"
                            + "<th>ID</th>"
                            + "<th>" + AppHelper.translatePhrase(session, "Type") + "</th>"
                            + "<th>" + AppHelper.translatePhrase(session, "Mode") + "</th>"
                            + "<th>" + AppHelper.translatePhrase(session, "Amount or Percent") + "</th>"
                            + "<th>" + AppHelper.translatePhrase(session, "Name") + "</th>"
                            + "<th>" + AppHelper.translatePhrase(session, "Description") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                    // Lists every payroll item, not only the ones on this record, so any item can
                    // be checked.
                    ResultSetWrapper rspay = data.query("SELECT * FROM `payrollitems` ");
                    int count = 0;
                    int altCounter = 0;
                    // Stays null when the record has no stored items, so no checkbox starts
                    // checked.
                    String[] selPayItems = null;
                    if (AppHelper.isNotBlank(rs.getString("PayrollItems"))) {
                        selPayItems = rs.getString("PayrollItems").split(",");
                    }
                    // Values are split into the same order as the items, which the index lookup
                    // below relies on.
                    String[] selPayValues = rs.getString("PayrollValues").split(",");
                    while (rspay.next()) {
                        if (altCounter == 1) {
                            altCounter = 0;
                        } else {
                            altCounter = 1;
                        }
                        count++;
                        String amt = "";
                        // Item ID 1 starts with amount "0", and its amount input is hidden further
                        // down.
                        if (rspay.getInt("ID") == 1) {
                            amt = "0";
                        }
                        String selectedItem = "";
                        // A stored item is prechecked and its amount is taken from PayrollValues
                        // at that item's position. For example, items "3,7" with values
                        // "12.5,40.0" give item 7 the amount "40.0".
                        if (selPayItems != null && AppHelper.containsObjectValue(rspay.getString("ID"), selPayItems)) {
                            selectedItem = "checked='checked'";
                            if (selPayValues != null && selPayValues.length > 0) {
                                amt = selPayValues[AppHelper.indexOfValue(selPayItems, rspay.getString("ID"))];
                            }
                        }
                        // Each row's checkbox and "<id>_V" input use the names the update branch
                        // reads back. Type -1 shows as deductions, 1 as allowances and any other
                        // value as neutral.
                        AppHelper.appendHtml(buffer, "<tr><td><input cbig=\"1\" type=\"checkbox\" name=\"PayrollItems[]\" value=\"" + rspay.getString("ID") + "\" "
                                + selectedItem + " />" + rspay.getString("ID") + "</td>"
                                + "<td value=\"" + rspay.getInt("Type") + "\">" + (rspay.getInt("Type") == -1 ? "Tax/ Deductions" : ((rspay.getInt("Type") == 1 ? "Allowances/ Additions" : "Neutral"))) + "</td>"
                                + "<td value=\"" + rspay.getInt("Mode") + "\">" + ((rspay.getInt("Mode") == 1 ? "Percent Based" : "Direct Amount")) + "</td>"
                                + "<td><input class='numeric' style=\"" + (rspay.getInt("ID") == 1 ? "display:none" : "") + "\" size='5' name=\"" + rspay.getString("ID") + "_V\" "
                                + "value=\"" + amt + "\" /></td>"
                                + "<td>" + AppHelper.escapeHtml(rspay.getString("Name")) + "</td>"
                                + "<td>" + AppHelper.escapeHtml(rspay.getString("Description")) + "</td>"
                                + "</tr>"
                        );
                    }
                    rspay.refreshRows();
                    AppHelper.appendHtml(buffer, "</tbody></table>"
                            + "       </div>"
                            + "       </div><div id=\"" + action + "tab3\" class=\"tab-pane\"> "
                            + "");
                    // Renders the staff custom fields from the same result row into the Additional
                    // Info tab.
                    AppHelper.renderCustomFieldsForTable("staff", 0, rs, request, buffer, session, data);
                    AppHelper.appendHtml(buffer, "</div><div id=\"" + action + "tab4\" class=\"tab-pane\"> "
                            + "");
                    // The preview uses the stored photo under res/img/items/. With no photo, it
                    // uses a placeholder named from the Sex value, such as res/img/M.gif.
                    AppHelper.appendImagePicker(buffer, session, "imagepicker", "Photo", rs.getString("Photo"), "Passport Photo", true, false, "<div class=' text-center bordered'><img src='" + (AppHelper.isNotBlank(rs.getString("Photo")) ? "res/img/items/" + rs.getString("Photo") : "res/img/" + rs.getString("Sex") + ".gif") + "' class='img-squared ThumbImage'/></div>", new String[] { });
                    AppHelper.appendHtml(buffer, "</div></div></div>");

                    // Closes the form opened by the hidden parameters for this action.
                    AppHelper.appendFormClose(buffer, session, action);
                } else {
                    // No row matched the ID and any location filter, so only a footer message is
                    // produced.
                    session.setFooterBuffer(AppHelper.translatePhrase(session, "Record") + "  " + AppHelper.translatePhrase(session, "not found"));
                }
                rs.refreshRows();
            }
        }
        // Sends the buffer with a translated "Edit" title built from the staff label; the mode is
        // passed along too.
        AppHelper.writeOutput(request, response, data, session, AppHelper.translatePhrase(session, "Edit  " + session.getStaffLabel()), buffer, x);
    }

    @Override
    public String getServletInfo() {
        // This name is also passed to the SQL error log in the update branch.
        return "Admin_StaffEdit";
    } // end getServletInfo

} // end class AdminStaffEditServlet
