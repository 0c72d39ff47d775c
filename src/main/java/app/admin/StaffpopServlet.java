/*
 * Serves a staff picker popup whose output depends on the rpMode request parameter. With no
 * recognised mode it builds a search form that posts back to Admin_StaffpopJS.jsp. Mode 1 runs a
 * paged staff search and returns an HTML table whose rows hand themselves to the client-side
 * staffpicker on click. Mode 2 returns the same rows as XML with page navigation and a total.
 * Request parameters become a criteria map, DefaultReport.selectStaffWithCustom turns that map
 * into the query body, and the pager adds the select and limit clauses. Every branch fills one
 * buffer, which a single writeOutput call sends.
 */
package app.admin;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "Admin_StaffpopJS", urlPatterns = {"/Admin_StaffpopJS", "/Admin_StaffpopJS.jsp"})
public class StaffpopServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.getScriptName(request);
        String outputBuffer = "";
        StringBuilder outputBuf2 = new StringBuilder();

        // rpMode picks the response: 1 is an HTML table, 2 is XML, 3 runs the query but appends
        // nothing, 4 and 5 are empty, and any other value gives the search form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1, 2, 3 -> {
                //Staff popup

                String LocationID = AppHelper.locationFilterValue(request, settings, db, "173");

                // Each optional parameter is read only when the request carries a non-null value
                // and is otherwise set to "", so the isNotBlank checks below treat absent and
                // empty parameters the same way.
                String ID;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "ID"))) {
                    ID = AppHelper.getStringParam(request, "ID");
                } else {
                    ID = "";
                }
                String DeptID;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "DeptID"))) {
                    DeptID = AppHelper.getStringParam(request, "DeptID");
                } else {
                    DeptID = "";
                }

                String myLevel;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Level"))) {
                    myLevel = AppHelper.getStringParam(request, "Level");
                } else {
                    myLevel = "";
                }

                String MobileNumber;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "MobileNumber"))) {
                    MobileNumber = AppHelper.getStringParam(request, "MobileNumber");
                } else {
                    MobileNumber = "";
                }
                String FirstName;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "FirstName"))) {
                    FirstName = AppHelper.getStringParam(request, "FirstName");
                } else {
                    FirstName = "";
                }
                String LastName;
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "LastName"))) {
                    LastName = AppHelper.getStringParam(request, "LastName");
                } else {
                    LastName = "";
                }

                // Status is always "1". Every other key is added only when it has a value, so a
                // form submitted with all fields empty is limited only by Status and the session's
                // allowed locations.
                Map searchitems = new HashMap();
                searchitems.put("Status", "1");
                if (AppHelper.isNotBlank(ID)) {
                    searchitems.put("ID", ID);
                }
                if (AppHelper.isNotBlank(DeptID)) {
                    searchitems.put("DeptID", DeptID);
                }

                if (AppHelper.isNotBlank(myLevel)) {
                    searchitems.put("Level", myLevel);
                }

                if (AppHelper.isNotBlank(LocationID)) {
                    searchitems.put("LocationID", LocationID);
                }

                // The session's allowed locations go in as LocationIDs alongside any single
                // LocationID, so both reach selectStaffWithCustom.
                if (AppHelper.isNotBlank(settings.allowedLocations)) {
                    searchitems.put("LocationIDs", settings.allowedLocations);
                }

                if (AppHelper.isNotBlank(MobileNumber)) {
                    searchitems.put("MobileNumber", MobileNumber);
                }

                if (AppHelper.isNotBlank(FirstName)) {
                    searchitems.put("FirstName", FirstName);
                }
                if (AppHelper.isNotBlank(LastName)) {
                    searchitems.put("LastName", LastName);
                }

                // The pager comes from the request and session. Its selectClause and limitClause
                // wrap the search body, and the full query string is passed again later to build
                // the navigation.
                QueryInfo pager = AppHelper.createPager(request, settings);
                String searchfields = DefaultReport.selectStaffWithCustom(searchitems);

                // The query is assembled as SELECT, the pager's select clause, the search body,
                // order by `ID` asc, then the pager's limit clause, so each page lists staff in ID
                // order.
                String sresults = "SELECT " + pager.selectClause() + searchfields;
                sresults += " order by `ID` asc ";
                sresults += " " + pager.limitClause;

                ResultSetWrapper rsX = db.query(sresults);

                // snCnt counts only the rows returned for this page, because the query carries the
                // limit clause. It numbers each XML Result and feeds both totals, so a page of 20
                // rows reports 20.
                int snCnt = 0;

                // The office-location header column is written only when getMultiOfficeLocation()
                // is 1. The same test guards the row cell, which keeps header and body columns
                // aligned.
                if (rpMode == 1) {
                    AppHelper.appendString(outputBuf2, "<div "
                            + " class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr><th st=\"1\">ID</th><th "
                            + " st=\"0\">" + AppHelper.translate(settings, settings.getDepartmentLabel()) + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Designation") + "</th>"
                            + "<th st=\"0\">" + AppHelper.translate(settings, "Name") + "</th>"
                            + " " + (settings.getMultiOfficeLocation() == 1 ? "<th st=\"0\">" + AppHelper.translate(settings, settings.getOfficeLocationLabel()) + "</th>" : "")
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");

                }

                if (rpMode == 2) {
                    // XML mode opens a <data> element that is closed after the totals. It starts
                    // with the navigation XML and an MO element holding the multi-office setting.
                    AppHelper.appendString(outputBuf2, "<data>" + AppHelper.buildPageNavXml(settings, db, pager, sresults) + "<MO>" + settings.getMultiOfficeLocation() + "</MO>");
                }

                while (rsX.next()) {
                    ++snCnt;
                    if (rpMode == 1) {

                        // Clicking a row passes the row element to
                        // pU.staffpicker.setSelectedValue_Hide. Each value is HTML-escaped, and
                        // the name cell is built as Title, LastName, FirstName separated by
                        // spaces.
                        AppHelper.appendString(outputBuf2, "<tr onclick=\"pU.staffpicker.setSelectedValue_Hide(this)\" class=\"link\">        "
                                + "\t\t <td>" + AppHelper.escapeHtml(rsX.getString("ID")) + "</td>"
                                + "\t\t<td>" + AppHelper.escapeHtml(rsX.getString("Depts")) + "</td>"
                                + "<td>" + AppHelper.escapeHtml(rsX.getString("Designation")) + "</td>"
                                + "<td>" + AppHelper.escapeHtml(rsX.getString("Title")) + " " + AppHelper.escapeHtml(rsX.getString("LastName")) + " " + AppHelper.escapeHtml(rsX.getString("FirstName")) + "</td>"
                                + (settings.getMultiOfficeLocation() == 1 ? "<td>" + AppHelper.escapeHtml(rsX.getString("OfficeLocation")) + "</td>" : "")
                                + "</tr>");
                    }

                    if (rpMode == 2) {
                        // Unlike the table, the XML always carries OfficeLocation whatever the MO
                        // setting is. Attribute values are XML-escaped.
                        AppHelper.appendString(outputBuf2, "<Result SN=\"" + snCnt + "\" "
                                + "ID=\"" + AppHelper.escapeXml(rsX.getString("ID")) + "\" "
                                + "OfficeLocation=\"" + AppHelper.escapeXml(rsX.getString("OfficeLocation")) + "\" "
                                + "Depts=\"" + AppHelper.escapeXml(rsX.getString("Depts")) + "\" "
                                + "Designation=\"" + AppHelper.escapeXml(rsX.getString("Designation")) + "\" "
                                + "Name=\"" + AppHelper.escapeXml(rsX.getString("Title")) + " " + AppHelper.escapeXml(rsX.getString("LastName")) + " " + AppHelper.escapeXml(rsX.getString("FirstName")) + "\" "
                                + " \t\t\t\t/>\t"
                        );
                    }

                }

                if (rpMode == 1) {
                    // The pagination control and the record total are appended after the table is
                    // closed. They reuse the same query and pager as the rows.
                    AppHelper.appendString(outputBuf2, "</tbody></table>"
                            + "</div>");
                    AppHelper.appendString(outputBuf2, AppHelper.pageSelectDefault(settings, db, pager, sresults));
                    AppHelper.appendString(outputBuf2, AppHelper.pagerTotalsHtml(settings, pager, AppHelper.translate(settings, "Total") + " " + AppHelper.translate(settings, "Records"), AppHelper.formatCount(snCnt)));
                }

                if (rpMode == 2) {
                    // The total is the formatted page count from snCnt. This element also closes
                    // the <data> wrapper opened before the rows.
                    AppHelper.appendString(outputBuf2, "<Totals TotalStaffs=\"" + AppHelper.formatCount(snCnt) + "  \"/>"
                            + "</data>");

                }

                rsX.refreshRows();

            }
            // Modes 4 and 5 leave the buffer empty, so writeOutput receives no body.
            case 4, 5 -> {
            }
            default -> {

                // The form targets Admin_StaffpopJS.jsp, one of this servlet's own URL patterns,
                // so a search returns here with a numeric rpMode.
                AppHelper.popupSearchBox(outputBuf2, settings, "staffpicker", "staffpop", "Admin_StaffpopJS.jsp");

                // The field names ID, FirstName, LastName and MobileNumber match the parameters
                // read in the search branch.
                AppHelper.appendHiddenInput(outputBuf2, settings, "ID", AppHelper.translate(settings, settings.getStaffLabel()) + "-ID");
                AppHelper.addLocationOnChange(outputBuf2, settings, "173");
                AppHelper.addEmptyDeptSelect(outputBuf2, settings);
                AppHelper.addEmptyLocationSelect(outputBuf2, settings);
                AppHelper.appendHiddenInput(outputBuf2, settings, "FirstName", AppHelper.translate(settings, "First Name"));
                AppHelper.appendHiddenInput(outputBuf2, settings, "LastName", AppHelper.translate(settings, "Last Name"));
                AppHelper.appendHiddenInput(outputBuf2, settings, "MobileNumber", AppHelper.translate(settings, "Mobile Number"));
                AppHelper.searchFormFooter(outputBuf2, settings);
            }
        }
        // Every branch reaches this single call with the current mode, so the buffer filled above
        // is the whole response body.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, ""), outputBuf2, rpMode, 1);
    }

    @Override
    public String getServletInfo() {
        return "Admin_StaffpopJS";
    }

}
