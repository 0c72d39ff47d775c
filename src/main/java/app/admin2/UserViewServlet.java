/*
 * Renders the user listing page in a format picked by the rpMode request value: 1 gives an HTML
 * table, 2 XML, 3 JSON and 8 CSV. Modes 4 and 5 add nothing, and any other value gives the search
 * form. The data modes gather request filters into a conditions map and build one paged,
 * UID-ordered query. They then stream its rows into sResult, adding a header, one entry per row
 * and a footer for the chosen format. Session and module access are checked before any work. The
 * buffer and the mode always end in writeOutput.
 */
package app.admin2;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;
import app.session.SessionSettings;
import app.db.DbConnector;
import app.db.ResultSetWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Admin_UserView", urlPatterns = {"/Admin_UserView", "/Admin_UserView.jsp"})
public class UserViewServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // Session check first, then module access with codes "21,152", before any request value is
        // read or query run.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess2(request, settings, db, "21,152", true);
        String _SERVER_URI = AppHelper.getScriptName(request);
        String sBody = "";
        StringBuilder sResult = new StringBuilder();

        // Counts the rows on the current page. It supplies the SN numbers, the JSON comma rule and
        // every totals line.
        int RowCounter = 0;

        ResultSetWrapper rsRS = null;
        QueryInfo Pager = null;

        int iReportMode = AppHelper.getRequestInt(request, "rpMode");
        // Modes 1, 2, 3 and 8 share one case body, and each format step inside tests iReportMode
        // again. Adding a format means adding a label here and its branches below.
        switch (iReportMode) {

            case 1: //Display Table
            case 2: //XML
            case 3: //JSON
            case 8: { //CSV
                // Uses the same location code "21" as the filter form's appendLocationFilter, so
                // the chosen location comes back from the form.
                String strLocationFilter = AppHelper.locationFilterValue(request, settings, db, "21");
                // Each filter goes through getParam only when its raw request value is a non-null
                // string, and is "" otherwise. Parameter names must match the inputs built in the
                // default case.
                String ID = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID")) ? AppHelper.getParam(request, "ID") : "");
                String StaffID = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "StaffID")) ? AppHelper.getParam(request, "StaffID") : "");
                String Status = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Status")) ? AppHelper.getParam(request, "Status") : "");
                String DeptID = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "DeptID")) ? AppHelper.getParam(request, "DeptID") : "");
                String MobileNumber = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "MobileNumber")) ? AppHelper.getParam(request, "MobileNumber") : "");
                String FirstName = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "FirstName")) ? AppHelper.getParam(request, "FirstName") : "");
                String LastName = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "LastName")) ? AppHelper.getParam(request, "LastName") : "");
                String ExMail = (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ExMail")) ? AppHelper.getParam(request, "ExMail") : "");
                // Request names become column keys here: ID becomes UID and Status becomes
                // Enabled. Only non-blank filters are added, so an empty form adds no user
                // filters.
                Map conditions = new HashMap();
                
                if (AppHelper.isNotBlank(ID)) {
                    conditions.put("UID", ID);
                };
               
                if (AppHelper.isNotBlank(StaffID)) {
                     conditions.put("StaffID", StaffID);
                };
                
                if (AppHelper.isNotBlank(Status)) {
                    conditions.put("Enabled", Status);
                };
              
                if (AppHelper.isNotBlank(strLocationFilter)) {
                     conditions.put("LocationID", strLocationFilter);
                }; 
                // The session's allowed location list is added whether or not a single location
                // was chosen, so both LocationID and LocationIDs can be present together.
                if( AppHelper.isNotBlank(settings.allowedLocations)) {
                conditions.put("LocationIDs", settings.allowedLocations);
                }
                if (AppHelper.isNotBlank(DeptID)) {
                     conditions.put("DeptID", DeptID);
                };
               if (AppHelper.isNotBlank(FirstName)) {
                      conditions.put("FirstName", FirstName);
                };
               if (AppHelper.isNotBlank(LastName)) {
                        conditions.put("LastName", LastName);
                };
               if (AppHelper.isNotBlank(ExMail)) {
                    conditions.put("ExMail", ExMail);
                }
                if (AppHelper.isNotBlank(MobileNumber)) {
                    conditions.put("MobileNumber", MobileNumber);
                    }
                
                // Stays null unless mode 1 is running outside headless mode. The row code reads it
                // only under the same !headlessMode test, so a null map is never used.
                Map gMapPrivList = null;
                if (iReportMode == 1 && !settings.headlessMode) {
                    // Builds a lookup from privilege ID to Description, used for the Privilege
                    // Group column.
                    ResultSetWrapper rsPriv = db.query("SELECT `ID`, `Description` FROM `prepriv` ");
                    gMapPrivList = new HashMap();
                    while (rsPriv.next())
                    {
                        gMapPrivList.put(rsPriv.getInt("ID"), rsPriv.getString("Description") );
                    }
                    rsPriv.refreshRows();
                }
                // The pager supplies both a hint placed straight after SELECT and a limit clause
                // placed at the very end.
                Pager = AppHelper.createPager(request, settings);
                String sQry = "SELECT " + Pager.selectHint() + DefaultReport.selectUsersWithPasswords(conditions);
                // Sorting by UID before the limit keeps page boundaries stable across requests.
                // The result looks like "SELECT <hint><columns...> order by `UID` ASC <limit>".
                String sQryBase =  sQry + " order by `UID` ASC";
                // sQry now holds the limited query, and that limited text is what the navigation
                // helpers below receive.
                sQry = sQryBase + " " + Pager.limitClause;
                
                rsRS = db.query(sQry);
                // Starts with the sentinel "-1" and gains ",UID" for each table row. Rows 5 and 9
                // give "-1,5,9", so a length over 2 means at least one row was added.
                StringBuilder sRecordIDs = new StringBuilder("-1");
                if (iReportMode == 1) {
                    // Header cells must line up with the row cells below. The location column and
                    // the Access Time column are conditional, and each is added under the same
                    // test in both places.
                    AppHelper.appendString(sResult, "<div " + " class=\"scrolldiv table-responsive\"" + "><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                            + "<th st=\"1\">" + "ID" + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Status") + "</th>"
                            + "<th st=\"1\">" + AppHelper.translate(settings, settings.getStaffLabel()) + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Privilege Group") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Designation") + "</th>"
                            + "<th "
                            + " st=\"0\">"
                            + AppHelper.translate(settings, settings.getDepartmentLabel())
                            + "</th>"
                            + ((settings.getMultiOfficeLocation() == 1) ? "<th st=\"0\">" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + "</th>" : "")
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Mobile Number") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "EMail") + "</th>"
                            + ((settings.getSettingInt("TimeRestrictedAccess") == 1) ? "<th st=\"0\">" + AppHelper.translate(settings, "Access Time") + "</th>" : "")
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Last Login") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Last Login IP") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Last Login Device") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                };
                if (iReportMode == 2) {
                    // Opens the data element with page navigation. It is closed with the totals
                    // after the loop.
                    AppHelper.appendString(sResult, "<data>" + AppHelper.buildPageNavXml(settings, db, Pager, sQry));
                };
                
                
                if (iReportMode == 3) {
                    // Opens the JSON object and the records array. Both are closed after the loop
                    // with the record count.
                    AppHelper.appendString(sResult, "{\"status\":\"1\"" + AppHelper.buildPageNavJson(settings, db, Pager, sQry) + ",\"records\":[");
                };
                if (iReportMode == 8) {
                        // Column order here must match the value order written for each CSV row.
                        AppHelper.appendString(sResult,
                            "ID,StaffID,Status,LocationID,Location,Dept,Designation,MobileNumber,Title,FirstName,LastName,ExMail" + ((settings.getSettingInt("TimeRestrictedAccess") == 1) ? ",AccessTime" : "") + "");
                    AppHelper.appendString(sResult, "\n");
                    
                };
                // Permission flags are worked out once, before the loop, rather than per row.
                int iCanEdit = (settings.isAccessAllowedCsv("20,22")) ? 1 : 0;
                int iCanViewInfo = (settings.isAccessAllowed(24)) ? 1 : 0;
                while (rsRS.next()) {
                    RowCounter++;
                    String AccessDaysText = "";
                    String AccessDays = "";
                    // AccessDays holds comma-separated day indices. Each must parse to 0–6, with 0
                    // being Mon. "0,4" gives "Mon,Fri,", and the trailing comma is kept.
                    if (settings.getSettingInt("TimeRestrictedAccess") == 1) {
                        String[] dnames = new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
                        AccessDays = rsRS.getString("AccessDays");
                        if (AccessDays != null && !AccessDays.isEmpty()) {
                            String[] daysarr = AccessDays.split(",");

                            for (String ntd : daysarr) {
                                AccessDaysText += dnames[AppHelper.parseIntStripped(ntd)] + ",";
                            }
                        }
                    }

                    if (iReportMode == 1) { //table display

                        // Record IDs are collected only in table mode, for the bulk SMS and mail
                        // forms.
                        sRecordIDs.append("," + rsRS.getString("UID"));
                        // The info link needs permission 24, and the edit link needs one of 20 or
                        // 22 and a UID other than 1. Status shows a check icon only when Enabled
                        // equals 1.
                        AppHelper.appendString(sResult, "<tr>"
                                + "<td>" + rsRS.getString("UID")
                                + ((iCanViewInfo == 1) ? "<a href=\"Admin_UserDetails.jsp?_durl=1&ID=" + rsRS.getString("UID") + "\" title=\"" + AppHelper.translate(settings, "Details of") + " " + AppHelper.translate(settings, settings.getUserLabel()) + " with ID:" + rsRS.getString("UID") + "\"><i class=\"taskicon fa fa-info-circle\"/></a>" : "")
                                + (((iCanEdit == 1)
                                & (rsRS.getInt("UID") != 1)
                                ) ? "<a href=\"Admin_UserEdit.jsp?_durl=1&ID=" + rsRS.getString("UID") + "\" title=\"" + AppHelper.translate(settings, "Edit") + " " + AppHelper.translate(settings, settings.getUserLabel()) + " with ID:" + rsRS.getString("UID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>" : "")
                                + "</td>"
                                + "<td>" + ((rsRS.getInt("Enabled") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>"
                                + "<td>"
                                + "<a" + " href=\"Admin_StaffDetails.jsp?_durl=1&ID=" + AppHelper.escapeHtmlNumeric(rsRS.getString("StaffID")) + "\" " + " title=\"Details of " + settings.getStaffLabel() + " with ID:" + AppHelper.escapeHtmlNumeric(rsRS.getString("StaffID")) + "\" " + ">"
                                + "                    " + AppHelper.escapeHtmlNumeric(rsRS.getString("StaffID")) + ":" + AppHelper.escapeHtmlNumeric(rsRS.getString("Title")) + " " + AppHelper.escapeHtmlNumeric(rsRS.getString("FirstName")) + " " + AppHelper.escapeHtmlNumeric(rsRS.getString("LastName"))
                                + "</a>"
                                + "\t\t</td>"
                                + "<td>" + ((!settings.headlessMode && rsRS.getInt("AccessGroupID") > 0) ? (String) gMapPrivList.get(rsRS.getInt("AccessGroupID")) : "") + "</td>"
                                + "<td>" + AppHelper.escapeHtmlNumeric(rsRS.getString("Designation")) + "<xsl:value-of select=\"@Designation\"/></td>"
                                + "<td>" + AppHelper.escapeHtmlNumeric(rsRS.getString("Depts")) + "<xsl:value-of select=\"@Dept\"/></td>"
                                + ((settings.getMultiOfficeLocation() == 1) ? "<td>" + AppHelper.escapeHtmlNumeric(rsRS.getString("OfficeLocation")) + "</td>\t\n" : "")
                                + "<td>" + (AppHelper.isNotNullString(rsRS.getString("MobileNumber"))
                                        ? "<a href=\"User_SMS.jsp?To=" + AppHelper.escapeHtmlNumeric(rsRS.getString("MobileNumber")) + "\" "
                                        + "title=\"Send SMS to " + settings.getUserLabel() + " with ID:" + rsRS.getString("UID") + " : " + AppHelper.escapeHtmlNumeric(rsRS.getString("FirstName")) + " " + AppHelper.escapeHtmlNumeric(rsRS.getString("LastName")) + " \""
                                        + ">" + AppHelper.escapeHtmlNumeric(rsRS.getString("MobileNumber")) + "</a>" : "") + "\t\t</td>\t\n"
                                + "<td>" + (AppHelper.isNotNullString(rsRS.getString("ExMail"))
                                        ? "<a href=\"User_Mail.jsp?To=" + AppHelper.escapeHtmlNumeric(rsRS.getString("ExMail")) + "\" "
                                        + "title=\"Send Mail to " + settings.getUserLabel() + " with ID:" + rsRS.getString("UID") + " : " + AppHelper.escapeHtmlNumeric(rsRS.getString("FirstName")) + " " + AppHelper.escapeHtmlNumeric(rsRS.getString("LastName")) + " \""
                                        + ">" + AppHelper.escapeHtmlNumeric(rsRS.getString("ExMail")) + "</a>" : "") + "\t\t</td>\t\t\n"
                                + ((settings.getSettingInt("TimeRestrictedAccess") == 1) ? "<td>" + ((rsRS.getInt("UID") == 1) ? "" : AppHelper.formatTimeTo12h(settings.timeZoneOffset, rsRS.getString("AccessStartTime")) + " - " + AppHelper.formatTimeTo12h(settings.timeZoneOffset, rsRS.getString("AccessEndTime")) + " " + AccessDaysText) + "</td>" : "")
                                + "<td>" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(), rsRS.getString("last_login")) + "</td>"
                                + "<td>" + AppHelper.escapeHtmlNumeric(rsRS.getString("last_ip")) + "</td>"
                                + "<td>" + AppHelper.escapeHtmlNumeric(rsRS.getString("last_deviceid")) + "</td>"
                                + "</tr>");
                    };
                    // One self-closing Result element per row, with SN taken from the running
                    // RowCounter. Text attributes go through escapeHtmlNumeric, and ID, StaffID,
                    // Status and LocationID are written as stored.
                    if (iReportMode == 2) { //xml
                        AppHelper.appendString(sResult, "<Result SN=\"" + RowCounter + "\" "
                                + "ID=\"" + rsRS.getString("UID") + "\" "
                                + "StaffID=\"" + rsRS.getString("StaffID") + "\" "
                                + "Status=\"" + rsRS.getString("Enabled") + "\" "
                                + "LocationID=\"" + rsRS.getString("LocationID") + "\" "
                                + "Location=\"" + AppHelper.escapeHtmlNumeric(rsRS.getString("OfficeLocation")) + "\" "
                                + "Dept=\"" + AppHelper.escapeHtmlNumeric(rsRS.getString("Depts")) + "\" "
                                + "Designation=\"" + AppHelper.escapeHtmlNumeric(rsRS.getString("Designation")) + "\" "
                                + "MobileNumber=\"" + AppHelper.escapeHtmlNumeric(rsRS.getString("MobileNumber")) + "\" "
                                + "Title=\"" + AppHelper.escapeHtmlNumeric(rsRS.getString("Title")) + "\" "
                                + "FirstName=\"" + AppHelper.escapeHtmlNumeric(rsRS.getString("FirstName")) + "\" "
                                + "LastName=\"" + AppHelper.escapeHtmlNumeric(rsRS.getString("LastName")) + "\" "
                                + "ExMail=\"" + AppHelper.escapeHtmlNumeric(rsRS.getString("ExMail")) + "\" "
                                + ((settings.getSettingInt("TimeRestrictedAccess") == 1) ? "AccessTime=\"" + ((rsRS.getInt("UID") == 1) ? "" : rsRS.getString("AccessStartTime") + " - " + rsRS.getString("AccessEndTime") + " " + AccessDaysText) + "\" " : "")
                                + "/>\t");

                    };

                    // Only the first record has no leading comma, so the array stays valid. With
                    // rows 1, 2 and 3 the output is {..},{..},{..}.
                    if (iReportMode == 3) { //JSON
                        AppHelper.appendString(sResult, ((RowCounter == 1) ? "" : ",")
                                + "{"
                                + "\"SN\":\"" + RowCounter + "\" "
                                + ",\"ID\":\"" + rsRS.getString("UID") + "\" "
                                + ",\"StaffID\":\"" + rsRS.getString("StaffID") + "\" "
                                + ",\"Status\":\"" + rsRS.getString("Enabled") + "\" "
                                + ",\"LocationID\":\"" + rsRS.getString("LocationID") + "\" "
                                + ",\"Location\":\"" + AppHelper.escapeHtmlNumeric(rsRS.getString("OfficeLocation")) + "\" "
                                + ",\"Dept\":\"" + AppHelper.escapeJsString(rsRS.getString("Depts")) + "\" "
                                + ",\"Designation\":\"" + AppHelper.escapeJsString(rsRS.getString("Designation")) + "\" "
                                + ",\"MobileNumber\":\"" + rsRS.getString("MobileNumber") + "\" "
                                + ",\"Title\":\"" + AppHelper.escapeJsString(rsRS.getString("Title")) + "\" "
                                + ",\"FirstName\":\"" + AppHelper.escapeJsString(rsRS.getString("FirstName")) + "\" "
                                + ",\"LastName\":\"" + AppHelper.escapeJsString(rsRS.getString("LastName")) + "\" "
                                + ",\"ExMail\":\"" + rsRS.getString("ExMail") + "\" "
                                + ((settings.getSettingInt("TimeRestrictedAccess") == 1) ? ",\"AccessTime\":\"" + ((rsRS.getInt("UID") == 1) ? "" : rsRS.getString("AccessStartTime") + " - " + rsRS.getString("AccessEndTime") + " " + AccessDaysText) + "\" " : "")
                        );
                        AppHelper.appendString(sResult, "}");

                    };

                    // Text columns go through csvField. The access time is wrapped in double
                    // quotes because its day list contains commas.
                    if (iReportMode == 8) { //csv
                        AppHelper.appendString(sResult,
                                ""
                                + rsRS.getString("UID")
                                + "," + rsRS.getString("StaffID")
                                + "," + rsRS.getString("Enabled")
                                + "," + rsRS.getString("LocationID")
                                + "," + AppHelper.csvField(rsRS.getString("OfficeLocation"))
                                + "," + AppHelper.csvField(rsRS.getString("Depts"))
                                + "," + AppHelper.csvField(rsRS.getString("Designation"))
                                + "," + rsRS.getString("MobileNumber")
                                + "," + AppHelper.csvField(rsRS.getString("Title"))
                                + "," + AppHelper.csvField(rsRS.getString("FirstName"))
                                + "," + AppHelper.csvField(rsRS.getString("LastName"))
                                + "," + rsRS.getString("ExMail")
                                + ((settings.getSettingInt("TimeRestrictedAccess") == 1) ? ",\"" + ((rsRS.getInt("UID") == 1) ? "" : rsRS.getString("AccessStartTime") + " - " + rsRS.getString("AccessEndTime") + " " + AccessDaysText) + "\"" : "")
                        );
                        AppHelper.appendString(sResult, "\n");
                    };

                }; //End While Loop
                // The totals use RowCounter, which counts only the rows on this page, not every
                // match of the query.
                if (iReportMode == 1) { // Table Display
                    AppHelper.appendString(sResult, "</tbody></table></div>");
                    AppHelper.appendString(sResult, AppHelper.pageSelectDefault(settings, db, Pager, sQry));
                    AppHelper.appendString(sResult,
                        AppHelper.pagerTotalsHtml(
                            settings,
                            Pager,
                            AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"),
                            AppHelper.formatCount((double) RowCounter)
                        ));
                    // The bulk forms appear only when at least one row was written. Both post the
                    // same ID list with To set to SELECTEDUSERS.
                    if (sRecordIDs.length() > 2) {
                        AppHelper.appendString(sResult, "<form targetcontainer=\"1\" method=\"post\" action=\"User_SMS.jsp\" dataType=\"html\" class=\"noformupdatedcheck selected_record_form hideonprint\" style=\"display:inline;\">"
                                + "<input type=\"hidden\" name=\"To\" value=\"SELECTEDUSERS\" />"
                                + "<textarea  name=\"IDS\" style=\"display:none\" >" + sRecordIDs + "</textarea>"
                                + "<input type=\"submit\" value=\"SEND SMS TO THESE RECORDS \" class=\"btn btn-primary\" />"
                                + "             </form>"
                                + "             <form targetcontainer=\"1\" method=\"post\" dataType=\"html\" action=\"User_Mail.jsp\" class=\"noformupdatedcheck selected_record_form hideonprint\" style=\"display:inline;\">"
                                + "<input type=\"hidden\" name=\"To\" value=\"SELECTEDUSERS\" />"
                                + "<textarea  name=\"IDS\" style=\"display:none\" >" + sRecordIDs + "</textarea>"
                                + "<input type=\"submit\" value=\"SEND EMAIL TO THESE RECORDS\" class=\"btn btn-primary\" />"
                                + "             </form>");
                    };

                };
                if (iReportMode == 2) { //xml
                    // Closes the data element opened before the loop, after adding the page's row
                    // count.
                    AppHelper.appendString(sResult, "<Totals TotalUsers=\"" + AppHelper.formatCount((double) RowCounter) + "\"/>" + "</data>");

                };

                if (iReportMode == 3) { //json
                    // Closes the records array and the outer object. recordcount is the page's row
                    // count.
                    AppHelper.appendString(sResult, "],\"recordcount\":\"" + RowCounter + "\" " + "}");

                };
                if (iReportMode == 8) { //csv
                    // In headless mode the CSV ends after the last row, with no count line or
                    // navigation.
                    if (!settings.headlessMode) {
                        AppHelper.appendString(sResult, "\nRecordCount:," + RowCounter + "\n");
                        AppHelper.appendString(sResult, AppHelper.buildPageNavCsv(settings, db, Pager, sQry));
                    }
                };

                rsRS.refreshRows();

                break;
            }
            // Modes 4 and 5 leave sResult empty, but writeOutput below still runs with that mode.
            case 4:
            case 5:
                break;

            // Builds the search form. Input names must match the request parameters read in the
            // data modes, and Status offers "" for any, 1 for enabled and 0 for disabled.
            default: { //filter
                AppHelper.appendSearchBox(sResult, settings, _SERVER_URI, new String[0]);
                AppHelper.appendTextInput(sResult, settings, "ID", AppHelper.translate(settings, "ID"));
                AppHelper.appendTextInput(sResult, settings, "StaffID", AppHelper.translate(settings, settings.getStaffLabel()) + "-ID");
                AppHelper.appendCategoryPickerWithValue(sResult, settings, AppHelper.translate(settings, "Status"), "<select class=\"form-control\" name=\"Status\"><option value=\"\">" + AppHelper.translate(settings, "Any") + "</option>" +
                        "    <option value=\"1\" >" + AppHelper.translate(settings, "Enabled") + "</option>" +
                        "    <option value=\"0\" >" + AppHelper.translate(settings, "Disabled") + "</option>" +
                        "</select>");
                
                AppHelper.appendLocationFilter(sResult, settings, "21");
                // Adds the DeptID selector, which the data modes read back as the DeptID
                // parameter.
                AppHelper.addEmptyDeptSelect(sResult, settings);
                AppHelper.appendTextInput(sResult, settings, "MobileNumber", AppHelper.translate(settings, "Mobile Number"));
                AppHelper.appendTextInput(sResult, settings, "FirstName", AppHelper.translate(settings, "First Name"));
                AppHelper.appendTextInput(sResult, settings, "LastName", AppHelper.translate(settings, "Last Name"));
                AppHelper.appendTextInput(sResult, settings, "ExMail", AppHelper.translate(settings, "EMail"));
                
                AppHelper.appendSearchFooter(sResult, settings, _SERVER_URI, 4);
                break;
            }
        }
        // Every branch ends here. The title adds "s" to the user label, and the mode is passed
        // with the buffer.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "View") + " " + settings.getUserLabel() + "s", sResult, iReportMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserView";
    }
}
