/*
 * Renders the profile page of the logged-in user. With no rpMode, or one it does not know, it
 * fetches the record for the session's user ID and prints a table of identity, status and contact
 * fields. It then lists the modules granted in the record's Access value, one table per menu, with
 * group headings inside each table. Modes 1 to 5 add nothing. A missing record leaves a "not
 * found" message in the footer buffer. Whatever was gathered is written by writeOutput under the
 * translated "My Profile" title.
 */
package app.session;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.db.DbConnector;
import app.db.ResultSetWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "User_Details", urlPatterns = {"/User_Details", "/User_Details.jsp"})
public class UserDetailsServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // Called before the mode switch, so every mode, including the empty ones, goes through it
        // first.
        AppHelper.checkSession(request, response, session, db); //Manages login requirements
        final String sTargetServlet = AppHelper.getScriptName(request);
        String strBuffer = "";
        StringBuilder outstring = new StringBuilder();

        final int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            // Modes 1 to 5 produce no content; the final writeOutput still runs with an empty
            // buffer.
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                //do nothing
                break;
            default:

                // Load the profile of the logged-in user
                Map<String, String> attribs = new HashMap<>();
                // The session's user ID, as a string, is the only attribute given to buildColumns,
                // whose result is appended after SELECT.
                attribs.put("UID", session.getUserId() + "");
                ResultSetWrapper rsRP = db.query("SELECT " + DefaultReport.buildColumns(attribs));
                // Only the first row is used. With no row, the else branch sets the footer message
                // and no profile HTML is added.
                if (rsRP.next()) {
                    String OfficeLocation = rsRP.getString("OfficeLocation");
                    final String strDepts = rsRP.getString("Depts");
                    AppHelper.appendString(outstring, "<table class=\"table table-condensed table-striped\"><tr><td colspan=\"2\" class=\"center\">           ");
                    // A non-blank Photo value becomes the ID in the getClientRes image link.
                    // Otherwise the image is picked by the Sex column, so a value X gives
                    // res/img/X.gif.
                    if (AppHelper.isNotBlank(rsRP.getString("Photo"))) {
                        AppHelper.appendString(outstring, "<img  class=\"img-square userimage\" src=\"getClientRes?ID=" + rsRP.getString("Photo") + "\"  alt=\"User Image\"  /> ");
                    } else {
                        AppHelper.appendString(outstring, "<img  class=\"img-square userimage\" src=\"res/img/" + rsRP.getString("Sex") + ".gif\"  alt=\"User Image\"  />");
                    }

                    // The ID rows put the session's user and staff labels straight before "ID:",
                    // so a user label of Member reads "MemberID:" with no space.
                    AppHelper.appendString(outstring, "                         </td>   \n</tr><tr><td>"
                            + session.getUserLabel() + "ID:</td>"
                            + "<td><span >   " + rsRP.getString("UID") + "</span></td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + session.getStaffLabel() + "ID:</td>"
                            + "<td><span >   " + rsRP.getString("StaffID") + "</span></td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + AppHelper.translate(session, "Status") + ": </td>"
                            + "<td><span >");
                    // Only a value of 1 prints Enabled; 0 or any other number prints Disabled.
                    if (rsRP.getInt("Enabled") == 1) {
                        AppHelper.appendString(outstring, "Enabled");
                    } else {
                        AppHelper.appendString(outstring, "Disabled");
                    }

                    // Each remaining field is one row, with a translated label in the first cell
                    // and the record's value in the second. OfficeLocation and Depts come from the
                    // locals read earlier.
                    AppHelper.appendString(outstring, "</span>     </td></tr><tr><td>" + AppHelper.translate(session, "Location Base") + ": </td>"
                            + "<td><span >   " + OfficeLocation + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + AppHelper.translate(session, "Designation") + ": </td>"
                            + "<td><span >   " + rsRP.getString("Designation") + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "    <td>" + AppHelper.translate(session, "Dept") + ": </td>"
                            + "    <td><span >   " + strDepts + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "    <td>" + AppHelper.translate(session, "Date Of Birth:") + ": </td>"
                            + "    <td><span >   " + rsRP.getString("DateOfBirth") + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + AppHelper.translate(session, "Title") + ": </td>"
                            + "<td><span >   " + rsRP.getString("Title") + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "    <td>" + AppHelper.translate(session, "First Name") + ": </td>"
                            + "    <td><span >   " + rsRP.getString("FirstName") + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "    <td>" + AppHelper.translate(session, "Last Name") + ": </td>"
                            + "    <td><span >  " + rsRP.getString("LastName") + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "    <td>" + AppHelper.translate(session, "Mobile Number") + ": </td>"
                            + "    <td><span >   " + rsRP.getString("MobileNumber") + "</span>     </td>"
                            + "</tr>"
                            + "<tr>"
                            + "    <td>" + AppHelper.translate(session, "Email") + ": </td>"
                            + "    <td><span >   " + rsRP.getString("ExMail") + "</span>     </td>"
                            + "</tr>"
                            + "<tr>"
                            + "    <td>" + AppHelper.translate(session, "Address") + ": </td>"
                            + "    <td><span >   " + rsRP.getString("Address") + "</span>     </td>"
                            + "</tr>"
                            + "<tr>"
                            + "    <td>" + AppHelper.translate(session, "Date Registered") + ": </td>"
                            + "    <td><span >   " + rsRP.getString("DateTime") + "</span>     </td>"
                            + "</tr>"
                            + "</table>"
                            + "<div class=\"clear\"></div>"
                            + "    \n"
                            + "    <div>           \n"
                            + "<h3 class=\"name underline\" >" + AppHelper.translate(session, "Granted Privileges") + "</h3>");
                    // Access is turned into the comma list used by both IN clauses below, with its
                    // trailing comma dropped; 3:7:12: would become 3,7,12.
                    String strModuleIDS = AppHelper.removeTrailing(AppHelper.replaceAllIn(":", ",", rsRP.getString("Access")), ',');
                    // This outer query lists every granted module ordered by menu ID. Here it only
                    // serves to find each distinct menu.
                    ResultSetWrapper rsModules = db.query("SELECT " + DefaultReport.buildAccessFilter(session.adminDbName) + " and `modules`.`ID` in (" + strModuleIDS + ") order by `modulemenu`.`ID` ASC   ");
                    int iM = 0;
                    final String[] stripeArr = new String[]{"odd", "even"};
                    String LastModulemenuID = "";
                    // Rows arrive sorted by menu, so comparing with the previous GroupMenuID,
                    // ignoring case, skips every row after the first of each menu. Menu IDs A, A,
                    // B yield two tables, and the empty starting value makes the first row open a
                    // table unless its GroupMenuID is empty.
                    while (rsModules.next()) {
                        if (!LastModulemenuID.equalsIgnoreCase(rsModules.getString("GroupMenuID"))) {
                            LastModulemenuID = rsModules.getString("GroupMenuID");
                        } else {
                            continue;
                        }
                        // The label and ID of the menu come from the first row seen for that menu.
                        final String MainGroupDesc = session.stripSpansDouble(rsModules.getString("GroupMenuLabel")); //Module Name
                        final String MainGroupMenuID = rsModules.getString("GroupMenuID"); //Module id
                        iM++;
                        AppHelper.appendString(outstring, "<table class=\"table table-condensed table-striped span_userpref_apply oddeven\" width=\"90%\">"
                                + "\t<tr>"
                                + "\t<th></th>"
                                + "\t<th>  " + MainGroupDesc + "</th>"
                                + "\t</tr>");

                        int i = 0;
                        // A second query per menu fetches only that menu's granted modules,
                        // ordered by GID and then Name, so the modules of one group come out next
                        // to each other.
                        ResultSetWrapper rsMods = db.query("SELECT " + DefaultReport.buildAccessFilter(session.adminDbName) + " and `modules`.`ID` in (" + strModuleIDS + ")"
                                + " and `modulemenu`.`ID`=" + MainGroupMenuID
                                + " order by `modulemenu`.`ID` ASC ,`GID` asc,`Name` asc");

                        // GroupID starts at -1, so the first row prints a group heading unless its
                        // GID is -1. A new heading follows each change of GID, so GIDs 2, 2, 5
                        // give two headings.
                        int GroupID = -1;
                        while (rsMods.next()) {
                            if (GroupID != rsMods.getInt("GID")) {
                                GroupID = rsMods.getInt("GID");
                                AppHelper.appendString(outstring, "<tr><td colspan='2' class=\"center underline\">" + session.stripSpansDouble(rsMods.getString("GroupDescription")) + "</td> </tr>");
                            }
                            if (i == 1) {
                                i = 0;
                            } else {
                                i = 1;
                            }
                            // Each module name gets its own row under the current group heading.
                            AppHelper.appendString(outstring, "<tr><td></td> <td>" + session.stripSpansDouble(rsMods.getString("Name")) + "</td> </tr>");

                        }
                        // Called on each inner result set after its rows are written, before the
                        // outer loop moves to the next menu.
                        rsMods.refreshRows();

                        // Closes the table opened for this menu.
                        AppHelper.appendString(outstring, "</table>");

                    }
                    // Called after every menu has been written, on the outer result set that drove
                    // the loop.
                    rsModules.refreshRows();

                    AppHelper.appendString(outstring, "</div>   ");
                } else {
                    // Both words are translated separately and joined with two spaces.
                    session.setFooterBuffer(AppHelper.translate(session, "Record") + "  " + AppHelper.translate(session, "not found"));
                }

                // Runs in both the found and not-found cases, once the profile result set is no
                // longer read.
                rsRP.refreshRows();
                break;
        }

        // Runs for every rpMode. Modes 1 to 5, and a missing record, pass an empty or header-free
        // buffer, so the page shows only the title and any buffered message.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "My Profile"), outstring, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "User_Details";
    }

}
