/*
 * Registers a new staff record through one servlet that either draws the entry form or saves a
 * submission, depending on the rpMode request parameter. Any unlisted mode builds a tabbed HTML
 * form with main, payroll, additional and optional notes tabs, and that form posts back with
 * rpMode 4. Modes 4 and 5 read the posted fields, fill in defaults from the session, insert a
 * `staff` row and a matching `staff_cust` row, and then store any custom field values. The save
 * branch ends by logging and setting a result message. Every branch collects its markup in one
 * StringBuilder that writeOutput sends at the end.
 */
package app.admin;

import app.error.ConnectionException;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Both the plain path and the .jsp path map to this same servlet, so links to either name reach
 * the same code.
 */
@WebServlet(name = "Admin_StaffCreate", urlPatterns = {"/Admin_StaffCreate", "/Admin_StaffCreate.jsp"})
public class StaffCreateServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector con, SessionSettings settings) {
        // The session check and the module access check for ids 172 and 174 run before any mode,
        // so they guard both the form and the save.
        AppHelper.checkSession(req, resp, settings, con);
        AppHelper.checkModuleAccess2(req, settings, con, "172,174", true);

        final String pagePath = AppHelper.getScriptName(req);

        StringBuilder sbBody = new StringBuilder();


        // Modes 1 to 3 build no body, modes 4 and 5 save, and any other value falls to the default
        // branch that draws the form.
        int rpMode = AppHelper.getIntParam(req, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                //Not implemented yet
                break;
            case 4://save
            case 5:
                try {
                    if (false) throw new SQLException();

                    // The submission check and the record limit on `staff` run before any field is
                    // read, so neither is skipped if a later step throws.
                    AppHelper.checkSubmission(req, con, settings);
                    AppHelper.checkRecordLimit(con, settings, "`staff`", settings.getStaffLabel());

                    String locationId;
                    // Users with access 172 may pick a location on the form; all others are tied
                    // to their own session location whatever they post.
                    if (settings.isAccessAllowed(172))// case where access is set
                        locationId = AppHelper.getRequestString(req, "LocationID");
                    else
                        locationId = settings.getLocationId() + "";
                    // A blank location, for example when the field was left empty, falls back to
                    // the session location, so the insert always has a value.
                    if (AppHelper.isBlank(locationId))
                        locationId = settings.getLocationId() + "";//Use this as default when not supplied
                    String deptId = AppHelper.getRequestString(req, "DeptID");
                    String level = AppHelper.getRequestString(req, "Level");
                    // A blank or "0" department or level counts as not chosen. For example
                    // DeptID=0 becomes settings.getDeptId(), which is also the value the form
                    // preselects.
                    if (AppHelper.isBlank(deptId) || deptId.equalsIgnoreCase("0"))
                        deptId = settings.getDeptId() + "";
                    if (AppHelper.isBlank(level) || level.equalsIgnoreCase("0"))
                        level = settings.getLevel() + "";

                    String designation = AppHelper.getRequestString(req, "Designation");
                    String title = AppHelper.getRequestString(req, "Title");
                    String fname = AppHelper.getRequestString(req, "FirstName");
                    String mname = AppHelper.getRequestString(req, "MiddleName");
                    String lname = AppHelper.getRequestString(req, "LastName");
                    String email = AppHelper.getRequestString(req, "ExMail");
                    String mobile = AppHelper.getLimitedParam(req, "MobileNumber", 20);
                    String address = AppHelper.getLimitedParam(req, "Address", 200);
                    String photo = AppHelper.getRequestString(req, "Photo");
                    final String dob = AppHelper.getRequestString(req, "DateOfBirth");
                    // A blank date becomes the bare SQL NULL, and a filled one is wrapped in
                    // quotes, so an empty field stores no date rather than an empty string.
                    String dob2Save = AppHelper.isNotBlank(dob) ? "'" + dob + "'" : "NULL";

                    String sex = AppHelper.getRequestString(req, "Sex");
                    // The form's "Select" option posts an empty value, and that is saved as "M".
                    if (AppHelper.isBlank(sex))
                        sex = "M";
                    final String body = AppHelper.getParamValue(req, "body");
                    // The notes body is escaped and quoted, or stored as NULL when it is blank. It
                    // only arrives when the notes tab was shown, which needs access 188.
                    String bodyDB = AppHelper.isNotBlank(body) ? "'" + AppHelper.escapeSqlString(body) + "'" : "NULL";


                    String staffNo = AppHelper.getRequestString(req, "EmployeeID");
                    String dateEmp = AppHelper.getRequestString(req, "DateEmployed");
                    String dateEmp2Save = AppHelper.isNotBlank(dateEmp) ? "'" + dateEmp + "'" : "NULL";
                    double gsalary = AppHelper.getDoubleParam(req, "GrossAnnualSalary");
                    double bsalary = AppHelper.getDoubleParam(req, "BasicSalary");
                    String bankName = AppHelper.getRequestString(req, "BankName");
                    String bankAccount = AppHelper.getRequestString(req, "BankAccount");
                    String sortCode = AppHelper.getRequestString(req, "SortCode");
                    String pFA = AppHelper.getRequestString(req, "PFA");
                    String pSA = AppHelper.getRequestString(req, "PSA");
                    String[] payItems;
                    payItems = AppHelper.getParamValues(req, "PayrollItems[]");
                    String payItemCSV = "";//comma delim
                    // The checked payroll item IDs are joined with commas, so checking items 3 and
                    // 7 gives "3,7". With nothing checked the column gets an empty string.
                    if (payItems != null && payItems.length > 0) {
                        payItemCSV = AppHelper.joinArray(",", payItems);
                    }
                    String payItemsVCSV = "";//comma delim
                    if (payItems != null && payItems.length > 0) {

                        // Each checked ID reads its own "<ID>_V" input, so the values keep the
                        // same order as payItemCSV and pair with it by position. For example 3_V=5
                        // and 7_V=1200 give "5.0,1200.0", because each double is turned into text.
                        for (String payItem : payItems) {
                            double val = AppHelper.getDoubleParam(req, payItem + "_V");
                            if (payItemsVCSV.isEmpty())
                                payItemsVCSV = val + "";
                            else
                                payItemsVCSV += "," + val;
                        }
                    }

                    // Only the first and last name are checked here, after every field is read and
                    // before any insert. The thrown message reaches the footer through the general
                    // catch below.
                    if (AppHelper.isBlank(fname))
                        throw new ConnectionException("FirstName not provided");
                    if (AppHelper.isBlank(lname))
                        throw new ConnectionException("LastName not provided");

                    // `ID`=NULL lets the database assign the key, and `DateTime` comes from the
                    // database's UTC clock rather than the server's.
                    String sql = " INSERT INTO `staff` set  `ID` =NULL"
                            + ",`LocationID` ='" + locationId +"' "
                            + ",`DeptID`= '" + deptId +"'"
                            + ",`Level`= '" + level +"'"
                            + ",`Designation` ='" + designation + "'"
                            + ",`MobileNumber`='" + mobile + "' "
                            + ",`Title`='" + title + "'"
                            + ",`FirstName`= '" + fname + "'"
                            + ",`MiddleName`= '" + mname + "'"
                            + ",`LastName`= '" + lname + "'"
                            + ",`ExMail`='" + email + "' "
                            + ",`Photo`='" + photo + "'"
                            + ",`Sex`= '" + sex + "'"
                            + ",`DateTime`= UTC_TIMESTAMP() "
                            + ",`RegisteredBy`= '" + settings.getUserId() + "'"
                            + ",`Address`='" + address + "' "
                            + ",`EmployeeNotes`=" + bodyDB + ""
                            + ",`EmployeeID`='" + staffNo + "'"
                            + ",`GrossAnnualSalary`='" + gsalary + "'"
                            + ",`BasicSalary`='" + bsalary + "'"
                            + ",`BankName`='" + bankName + "'"
                            + ",`BankAccount`='" + bankAccount + "'"
                            + ",`SortCode`='" + sortCode + "'"
                            + ",`PFA`='" + pFA + "'"
                            + ",`PSA`='" + pSA + "'"
                            + ",`DateEmployed`=" + dateEmp2Save + ""
                            + ",`DateOfBirth`=" + dob2Save + ""
                            + ",`PayrollItems`='" + AppHelper.escapeSqlString(payItemCSV) + "'"
                            + ",`PayrollValues`='" + payItemsVCSV + "'";

                    con.executeUpdate(sql);
                    // The new key is read right after the insert on the same connection. It links
                    // the `staff_cust` row and appears in the log entry and the result message.
                    int id = con.fetchLastInsertId();
                    //insert a copy into cust
                    con.executeUpdate("INSERT INTO `staff_cust` (`__ID`) values (" + id + " )");

                    // The `staff_cust` row already exists at this point, so custom fields are
                    // saved with an UPDATE keyed on `__ID`.
                    sql = "update `staff_cust`  set ";
                    String customClause = AppHelper.buildCustomFieldClause("staff", -2, null, req, sbBody, settings, con);
                    sql += customClause;
                    sql += " where `__ID`=" + id;

                    // The update runs only when at least one custom field made a clause, because
                    // an empty clause would leave "set  where" with nothing to set.
                    if (AppHelper.isNotBlank(customClause))
                        con.executeUpdate(sql);

                    // Both log calls run only after every insert and update has succeeded, since
                    // any exception skips them.
                    AppHelper.logSubmission(req, con, settings);

                    AppHelper.logActivity(req, settings, con, AppHelper.translateForLog(settings, "Registered") + " " + AppHelper.translateForLog(settings, settings.getStaffLabel()) + " " + AppHelper.translateForLog(settings, "with") + " ID:" + id);

                    // The success message also carries a script that calls
                    // pU.refreshPop('staffpicker') in the browser, so an open staff picker
                    // reloads.
                    settings.setHeaderBuffer(settings.getStaffLabel() + " record with ID: " + id + "  registered" + ("<script> pU.refreshPop('staffpicker');</script>"));

                } catch (SQLException ex) {
                    // SQL failures are logged with the last query run and this servlet's name. Any
                    // other exception, including the missing-name checks, only shows its message
                    // in the footer.
                    AppHelper.logSqlError(con.getLastQuery(), ex, settings, getServletInfo());
                } catch (Exception e) {
                    settings.setFooterBuffer(e.getMessage());
                }

                // The reply is appended on success and on failure alike, so the client always gets
                // a response body.
                AppHelper.appendReply(sbBody, settings, null);
                break;
            default:
                // The import link is shown only to the user whose ID is 1.
                AppHelper.appendHtml(sbBody,
                        (settings.getUserId()==1?"<p class=\"left\">  <a    href=\"Admin_StaffCreate_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>       Import Data </a>        </p> ":"")+"     \n");

                // The form carries rpMode=4, so submitting it comes back into the save branch.
                AppHelper.dataEntryFormStart(sbBody, settings, pagePath, new String[]{"rpMode", "4"});

                // Tab ids are prefixed with pagePath so they stay unique on the page. The payroll
                // tab is hidden when appkeylevel is above 0, and the notes tab is listed only with
                // access 188, which must match the pane added further down.
                AppHelper.appendHtml(sbBody, "<div id=\"" + pagePath + "tabul\" class=\"nav-tabs-custom\">"
                        + "<ul  class=\"nav nav-tabs\">"
                        + "<li class=\"active\"><a href=\"#" + pagePath + "tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + AppHelper.translate(settings, "Main Info") + "</span></a></li>"
                        + "<li style=\"" +  (settings.appProperties.getIntValue("appkeylevel")>0?"display:none":"") + "\"><a href=\"#" + pagePath + "tab4\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + AppHelper.translate(settings, "Payroll Info") + "</span></a></li>"
                        + "<li><a href=\"#" + pagePath + "tab3\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + AppHelper.translate(settings, "Additional Info") + "</span></a></li> "
                        + (settings.isAccessAllowed(188) ? "<li><a href=\"#" + pagePath + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + AppHelper.translate(settings, "Special Notes") + "</span></a></li>" : "")
                        + "</ul> "
                        + "<div class=\"tab-content\">"
                        + "");
                //tab1 start
                AppHelper.appendHtml(sbBody,
                        "     <div id=\"" + pagePath + "tab1\" class=\"tab-pane active\">");

                AppHelper.appendTextField(sbBody, settings, "Title", "", AppHelper.translate(settings, "Title"), 15);
                // Only the first and last name are marked required here, and these are the two
                // names the save branch rejects when blank.
                AppHelper.appendRequiredTextInputMaxLength(sbBody, settings, "FirstName", "", AppHelper.translate(settings, "First Name"), 30);
                AppHelper.appendTextField(sbBody, settings, "MiddleName", "", AppHelper.translate(settings, "Middle Name"), 30);
                AppHelper.appendRequiredTextInputMaxLength(sbBody, settings, "LastName", "", AppHelper.translate(settings, "Last Name"), 30);

                // The form marks the mobile number as required, but the save branch does not
                // reject a blank one.
                AppHelper.appendRequiredTextInput(sbBody, settings, "MobileNumber", "", AppHelper.translate(settings, "Mobile Number"));
                AppHelper.appendEmailField(sbBody, settings, "ExMail", "", AppHelper.translate(settings, "E-Mail Address"));
                // The maxlength of 200 matches the limit of 200 used when Address is read on save.
                AppHelper.appendTextArea(sbBody, settings, "Address", "", AppHelper.translate(settings, "Address"), null, true, new String[]{"rows", "2", "maxlength", "200"});//address
                AppHelper.appendFormRow(sbBody, settings, AppHelper.translate(settings, "Gender"),
                        "    <select name=\"Sex\" ><option value=\"\">" + AppHelper.translate(settings, "Select") + "</option>"
                                + "<option value=\"M\">" + AppHelper.translate(settings, "Male") + "</option>"
                                + "<option value=\"F\">" + AppHelper.translate(settings, "Female") + "</option>"
                                + "    </select>" + " \t");

                // Both date fields use the same names that the save branch reads and turns into
                // quoted values or NULL.
                AppHelper.appendDateField(sbBody, settings, "DateOfBirth", "-1", "", AppHelper.translate(settings,
                        "Date of Birth"));
                AppHelper.appendTextField(sbBody, settings, "EmployeeID", "", AppHelper.translate(settings, "Employee No"), 15);
                AppHelper.appendTextInputField(sbBody, settings, "Designation", "", AppHelper.translate(settings, "Designation"));
                AppHelper.appendDateField(sbBody, settings, "DateEmployed", "-1", "", AppHelper.translate(settings, "Date Employed"));

                // The department list preselects the session department, which is also the value
                // saved when none is chosen.
                AppHelper.addDeptSelect(sbBody, settings, settings.getDeptId() + "", null);
                // Passing "172" ties the location field to the same access id that decides, on
                // save, whether the posted LocationID is used.
                AppHelper.appendLocationField(sbBody, settings, "172");
                AppHelper.appendImagePicker(sbBody, settings, "imagepicker", "Photo", "Passport Photo", new String[]{});

                // This closes tab1, adds the notes pane only with access 188, and opens tab4,
                // hidden under the same appkeylevel check as its tab header. The textarea's name
                // "body" is the parameter read on save.
                AppHelper.appendHtml(sbBody,
                        "       </div>" + (settings.isAccessAllowed(188) ? "" +//tab1 end
                                //tab2 start
                                "<div id=\"" + pagePath + "tab2\" class=\"tab-pane\">" +
                                "<textarea id=\"" + pagePath + "body\" class=\"htmleditable\" name=\"body\"  ></textarea>" +
                                "     \n" + "       </div>" : "") +
                        //tab4 start
                        "<div id=\"" + pagePath + "tab4\"  class=\"tab-pane\" style=\"" +  (settings.appProperties.getIntValue("appkeylevel")>0?"display:none":"") + "\"> ");
               // The level list preselects the session level, which is also the value saved when
               // none is chosen.
               AppHelper.addLevelSelect(sbBody, settings, settings.getLevel() + "", null);
                // Both amount inputs start at "0" and get the ids pagePath+"gs" and pagePath+"bs".
                AppHelper.appendAmountInput(sbBody, settings, "GrossAnnualSalary", "0", settings.getCurrencyHtmlEntity(), AppHelper.translate(settings, "Gross Annual Salary"), false, pagePath, new String[]{"id", pagePath + "gs"});
                AppHelper.appendAmountInput(sbBody, settings, "BasicSalary", "0", settings.getCurrencyHtmlEntity(), AppHelper.translate(settings, "Basic Periodic Salary"), false, pagePath, new String[]{"id", pagePath + "bs"});
                AppHelper.appendTextInputField(sbBody, settings, "BankName", "", AppHelper.translate(settings, "Bank Name"));
                AppHelper.appendTextField(sbBody, settings, "BankAccount", "", AppHelper.translate(settings, "Bank Account"), 12);
                AppHelper.appendTextField(sbBody, settings, "SortCode", "", AppHelper.translate(settings, "Sort Code"), 12);

                AppHelper.appendTextInputField(sbBody, settings, "PFA", "", AppHelper.translate(settings, "Pension Funds Administrator(PFA)"));
                AppHelper.appendTextInputField(sbBody, settings, "PSA", "", AppHelper.translate(settings, "Pension Scheme Account(PSA)"));
                //payroll items
                AppHelper.appendHtml(sbBody,
                        "<h3 class=\"redcolor left underline\" style=\"" + (settings.getSettingInt("PayrollMode") == 0 ? "display:none" : "") + "\">" + AppHelper.translate(settings, "PayRoll Items") + "</h3>" +
                                "<div class=\"scrolldiv\" style=\"" + (settings.getSettingInt("PayrollMode") == 0 ? "display:none" : "") + "\">" +
                                "      \n" +
                                "<table id=\"" + pagePath + "itemtable\" class=\"table table-condensed table-striped\"   >" +
                                "       <thead>" +

                                "<tr>" +
                                "<th>ID</th>" +
                                "<th>" + AppHelper.translate(settings, "Type") + "</th>" +
                                "<th>" + AppHelper.translate(settings, "Mode") + "</th>" +
                                "<th>" + AppHelper.translate(settings, "Amount or Percent") + "</th>" +
                                "<th>" + AppHelper.translate(settings, "Name") + "</th>" +
                                "<th>" + AppHelper.translate(settings, "Description") + "</th>" +
                                "</tr>" +
                                "</thead>" +
                                "<tbody>"

                );

                // Every payroll item is listed as a row. The heading and table above are hidden
                // when the PayrollMode setting is 0, but the rows are still built inside them.
                ResultSetWrapper trs = con.query("SELECT * FROM `payrollitems` ");
                int rowCount = 0;
                int prevVal = 0;
                while (trs.next()) {
                    if (prevVal == 1)
                        prevVal = 0;
                    else
                        prevVal = 1;
                    rowCount++;

                    String amtValP = "";
                    // Item ID 1 always offers "0" with its input hidden. Other items offer their
                    // Percent when Mode is 1, or else their Amount.
                    if (trs.getInt("ID") == 1) {

                        amtValP = "0";
                    } else {
                        //percent based
                        if (trs.getInt("Mode") == 1) {
                            amtValP = trs.getString("Percent");
                        } else {
                            amtValP = trs.getString("Amount");
                        }
                    }
                    // The checkbox name PayrollItems[] and the input name "<ID>_V" must match what
                    // the save loop reads. The Type column shows -1 as deductions, 1 as additions
                    // and any other value as neutral.
                    AppHelper.appendHtml(sbBody, "<tr><td><input cbig=\"1\" type=\"checkbox\" name=\"PayrollItems[]\" value=\"" + trs.getString("ID") + "\"  />" + trs.getString("ID") + "</td>" +
                            "<td value=\"" + trs.getInt("Type") + "\">" + (trs.getInt("Type") == -1 ? "Tax/ Deductions" : (trs.getInt("Type") == 1 ? "Allowances/ Additions" : "Neutral")) + "</td>" +
                            "<td value=\"" + trs.getInt("Mode") + "\">" + (trs.getInt("Mode") == 1 ? "Percent Based" : "Direct Amount") + "</td>" +
                            "<td><input class='numeric' style=\"" + (trs.getInt("ID") == 1 ? "display:none" : "") + "\" size='5' name=\"" + trs.getString("ID") + "_V\" value=\"" + amtValP + "\" /></td>" +
                            "<td>" + AppHelper.escapeHtml(trs.getString("Name")) + "</td>" +
                            "<td>" + AppHelper.escapeHtml(trs.getString("Description")) + "</td>" +
                            "</tr>");

                }
                trs.refreshRows();

                AppHelper.appendHtml(sbBody, "</tbody></table>" +
                        "       </div>" +
                        "       </div><div id=\"" + pagePath + "tab3\" class=\"tab-pane\"> ");
                // Custom fields are drawn into tab3, and on save they are read back by
                // buildCustomFieldClause for the same "staff" table.
                AppHelper.renderCustomFieldsForTable("staff", 1, null, req, sbBody, settings, con);

                //close tabs
                AppHelper.appendHtml(sbBody,
                        "</div></div>"
                        + "</div>");

                // Scripts are added after all tabs are closed, and with the same pagePath that
                // prefixes the element ids.
                AppHelper.appendScripts(sbBody, settings, pagePath);

        }//end switch

        // The title translates "Register " joined to the staff label as one string. rpMode is
        // passed on together with the body built by whichever branch ran.
        AppHelper.writeOutput(req, resp, con, settings, AppHelper.translate(settings, "Register " + settings.getStaffLabel()), sbBody, rpMode);
    }

    @Override
    public String getServletInfo() {
        // This name is also what the save branch passes along when it logs an SQL error.
        return "Admin_StaffCreate";
    }
}
