/*
 * Renders a read-only view of one pre-defined privilege group owned by the signed-in user. For any
 * rpMode other than 1 to 5, it loads the `prepriv` row named by the ID parameter and shows its ID
 * and description. It then lists the group's modules, nested under their menu groups and module
 * groups, and finally tables the users whose AccessGroupID equals that ID. The stored Modules
 * string is turned into the SQL IN list used by both module queries. rpMode 1 to 5 writes only the
 * page frame.
 */
package app.admin2;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Page Admin_UserPriv_Details
 * Pre-defined set of privileges  Details
 * 
 */

@WebServlet(
    name = "Admin_UserPriv_Details",
    urlPatterns = {
        "/Admin_UserPriv_Details",
        "/Admin_UserPriv_Details.jsp"
    }
)
public class AdminUserPrivDetailsServlet extends BaseServlet {

    @SuppressWarnings("SqlVerifierInspection")
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector cn, SessionSettings appSession) {
        AppHelper.checkSession(request, response, appSession, cn);

        //privilege check comes here
        AppHelper.checkModuleAccess2(request, appSession, cn, "20,22", true);


        String openerScript = AppHelper.getScriptName(request);
        String formId = "";
        StringBuilder output = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;//nothing to do for these

            default://print detail table

                // The raw ID is passed through numericId wherever it reaches SQL, so any non-digit
                // value looks up ID 0.
                String cID = AppHelper.getParamValue(request, "ID");

                ResultSetWrapper rs1 = cn.query("SELECT * FROM `prepriv` where " +
                    "`ID`='" + numericId(cID) + "'" +
                    " and `UserID` =" + appSession.getUserId() + "");
                // Only the first matching row is used for the ID, description and Modules values
                // below.
                rs1.next();

                //begin rendering

                AppHelper.appendHtml(output, "<label>    ID:<input type=\"text\" readonly=\"readonly\" name=\"ID\" value=\"  " + rs1.getString("ID") + "\" />             </label>" +
                    "<br/>   \t<label>" + AppHelper.translate(appSession, "Name or Description") + ": <input name=\"Description\" value=\"   " + AppHelper.escapeHtml(rs1.getString("Description")) + "\"  type=\"text\"  /> </label>" +
                    "       <div class=\"scrolldiv \" >");
                // Turns the colon-framed Modules value into an IN list, assuming replaceAllIn
                // swaps each colon for a comma: "0:3:7:" becomes "0,3,7,", then "0,3,7" once the
                // trailing comma is trimmed.
                String modulesin = AppHelper.trimTrailingChar(AppHelper.replaceAllIn(":", ",", rs1.getString("Modules")), ',');
                //main query for modules list to nest permissions
                String modulemenuresultSQl = "SELECT " + DefaultReport.selectModulesWithGroups(appSession.adminDbName) + " and `modules`.`ID` in (" + modulesin + " ) and `modules`.`ID` > 0   order by `modulemenu`.`ID` ASC  ";

                // The outer query returns one row per module, ordered by menu group ID. Rows of
                // one menu group therefore arrive together, and a change in GroupMenuID marks the
                // next group.
                ResultSetWrapper rs2 = cn.query(modulemenuresultSQl);
                int fixedI = 0;
                String oldmenugroup = "";
                while (rs2.next()) {//iterating through menu groups
                    // Only the first row of each menu group does any work. The rest of that
                    // group's rows are skipped, because the inner query fetches all of its modules
                    // again.
                    if (!oldmenugroup.equalsIgnoreCase(rs2.getString("GroupMenuID"))) {
                        oldmenugroup = rs2.getString("GroupMenuID");
                        // print menu label header
                        String menuGroupName = appSession.stripSpanTag(rs2.getString("GroupMenuLabel"));
                        String menuGroupId = rs2.getString("GroupMenuID");
                        fixedI += 1;

                        // Each menu group gets its own table, with the group label in the second
                        // header cell.
                        AppHelper.appendHtml(output, "<table class=\"table table-condensed table-striped span_userpref_apply\" >" +
                            "\t<tr>" +
                            "\t<th></th>" +
                            "\t<th>  " + menuGroupName + "</th>" +
                            "\t</tr>");


                        int adVodd = 0;
                        //modules list query for this menu group
                        String modulesresultSQl = "SELECT " + DefaultReport.selectModulesWithGroups(appSession.adminDbName) + " and `modules`.`ID` in (" + modulesin + " ) and `modules`.`ID` > 0 and `modulemenu`.`ID`=" + menuGroupId + "  order by `modulemenu`.`ID` ASC ,`GID` asc,`Name` asc";

                        // The inner query repeats the outer one, restricted to this menu group's
                        // ID. It also orders by GID and then Name, so modules come clustered by
                        // GID and sorted alphabetically within each cluster.
                        ResultSetWrapper rs3 = cn.query(modulesresultSQl);
                        int oldGid = -1;
                        while (rs3.next()) {//iterating through menu items
                            // A group description row is printed whenever GID differs from the
                            // previous row's. The comparison starts from -1, so a header normally
                            // comes before the first module.
                            if (oldGid != rs3.getInt("GID")) {
                                oldGid = rs3.getInt("GID");

                                // print group description header
                                AppHelper.appendHtml(output, "<tr><td colspan='2' class=\"center underline\">" +
                                    appSession.stripSpanTag(rs3.getString("GroupDescription")) + "</td> </tr>");
                            }
                            if (adVodd == 1) {
                                adVodd = 0;
                            } else {
                                adVodd = 1;
                            }
                            // Module names, like group labels and descriptions, pass through
                            // stripSpanTag rather than HTML escaping.
                            AppHelper.appendHtml(output, "<tr><td></td> <td>" +
                                appSession.stripSpanTag(rs3.getString("Name")) + "</td> </tr>");
                        }//iterating through menu items ends
                        rs3.refreshRows();
                        // Closes the table opened for this menu group once all its modules are
                        // written.
                        AppHelper.appendHtml(output, "</table>");
                    }
                }//iterating through menu groups ends
                rs2.refreshRows();
                AppHelper.appendHtml(output, "</div>");

                // Access to module 24 decides whether each user name links to that user's details
                // page. Without it, the href is left empty.
                boolean showLink = appSession.isAccessAllowed(24);
                Map<String, String> qkey = new HashMap<>();
                // The same digit-only ID filters the users query by AccessGroupID.
                qkey.put("AccessGroupID", numericId(cID));

                ResultSetWrapper rsUsers = cn.query("SELECT " + DefaultReport.selectUsersWithPasswords(qkey));//query "users"
                AppHelper.appendHtml(output, "<h3>" + appSession.getUserLabel() + "(s) currently mapped to this group</h3>" +
                    "<table class=\"table table-condensed table-striped\">" +
                    "<thead>" +
                    "<tr><th>" + appSession.getUserLabel() + "-ID</th><th>" + AppHelper.translate(appSession, "Name") + "</th><th>" + appSession.getDepartmentLabel() + "</th><th>" + appSession.getOfficeLocationLabel() + "</th></tr>" +
                    "</thead><tbody>");
                //start looping through
                while (rsUsers.next()) {//looping through records in "users"
                    // Every value taken from the users row is HTML-escaped, including the UID
                    // placed inside the link.
                    AppHelper.appendHtml(output, "<tr><td>" + AppHelper.escapeHtml(rsUsers.getString("UID")) + "</td><td><a href=\"" + (showLink ? "Admin_UserDetails.jsp?_durl=1&ID=" + AppHelper.escapeHtml(rsUsers.getString("UID")) : "") + "\" >" + AppHelper.escapeHtml(rsUsers.getString("FullName")) + "</a></td>" +
                        "<td>" + AppHelper.escapeHtml(rsUsers.getString("Depts")) + "</td><td>" + AppHelper.escapeHtml(rsUsers.getString("OfficeLocation")) + "</td>" +
                        "</tr>");
                }//looping through records in "users"
                AppHelper.appendHtml(output, "</tbody></table>");


                rs1.refreshRows();
        }

        AppHelper.writeOutput(request, response, cn, appSession, AppHelper.translate(appSession, "Details of  Pre-defined Privilege Group"), output, rpMode);
    }

    // Returns the trimmed value when it is all digits, else "0". For example, " 42 " gives "42",
    // while "4a", "" and null each give "0".
    private static String numericId(String value) {
        String v = value == null ? "" : value.trim();
        return v.matches("\\d+") ? v : "0";
    }

    @Override
    public String getServletInfo() {
        // Label identifying this page, e.g. in logs.
        return "Servlet/Page " + "Admin_UserPriv_Details";
    }
}
