/*
 * Copies one service's material requirement onto one or more other services, and first shows a
 * read-only preview form for doing so. A requirement is a base quantity plus paired lists of
 * material IDs and quantities. The default mode renders the form: the source service, a
 * base-quantity field, a destination picker and a table of the source's current materials. The
 * form's header carries rpMode 4, which leads to the copy branch. Modes 4 and 5 read the source's
 * servicerequirements row and upsert the same values for each destination ID, then log the action
 * and set a header message. Every mode ends by writing the shared StringBuilder through
 * writeOutput under one page title.
 */
package app.servicereq;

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
import java.util.HashMap;
import java.util.Map;

/**
 * Registered under both the bare path and the .jsp path, so links and form actions that use either
 * name reach this servlet.
 */
@WebServlet(name = "ServiceReq_Copy", urlPatterns = {"/ServiceReq_Copy", "/ServiceReq_Copy.jsp"})
public class ServiceReqCopy extends BaseServlet {

    @Override
    public void renderPage(final HttpServletRequest req, final HttpServletResponse res, final DbConnector dbCon, final SessionSettings session) {

        //check if login is available
        AppHelper.checkSession(req, res, session, dbCon);
        // Module "236" is checked before the mode switch, so the form and the copy action are both
        // gated by it.
        AppHelper.checkModuleAccess(req, session, dbCon, "236", true);
        final String vJspName = AppHelper.getScriptName(req);
        ResultSetWrapper rs = null;
        StringBuilder sb = new StringBuilder();
        // rpMode picks the path: 1 to 3 append nothing, 4 and 5 perform the copy, and any other
        // value renders the form.
        final int viewType = AppHelper.getRpMode(req, "rpMode");
        switch (viewType) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    if (false) throw new SQLException();
                    // The CSRF token is verified before any parameter is read or any row is
                    // written; if it throws, the generic catch below puts the message in the
                    // footer.
                    AppHelper.verifyCsrfToken(req, dbCon, session);

                    final String vServiceID = AppHelper.getParamRaw(req, "ServiceID");
                    if (AppHelper.isBlankText(vServiceID)) {
                        // A missing source or destination stops the action with a translated
                        // message, which the generic catch shows in the footer; nothing has been
                        // written at this point.
                        throw new ConnectionException(AppHelper.translateText(session, session.getServiceLabel() + " not Selected"));
                    }
                    final String vServiceIDs = AppHelper.getParamRaw(req, "ServiceIDs");
                    if (AppHelper.isBlankText(vServiceIDs)) {
                        throw new ConnectionException(AppHelper.translateText(session, "Destination " + session.getServiceLabel() + "(s) not Selected"));
                    }

                    // These defaults apply when the source has no servicerequirements row, so each
                    // destination then gets BaseQty 1 and empty RIDs and RQtys.
                    String vBaseQty = "1";
                    String vRIDs = "";
                    String vRQtys = "";
                    // Only the first matching row is read, and only its three requirement columns
                    // are carried over.
                    rs = dbCon.query("select * from `servicerequirements` where `ServiceID`= '" + escapeSql(vServiceID) + "' ");
                    if (rs.next()) {
                        vBaseQty = rs.getString("BaseQty");
                        vRIDs = rs.getString("RIDs");
                        vRQtys = rs.getString("RQtys");
                    }
                    rs.refreshRows();

                    // Destinations arrive as a comma separated list, and each entry gets its own
                    // upsert; for example, "12,15" writes rows for 12 and 15.
                    final String[] vS = AppHelper.splitValues(",", vServiceIDs);
                    for (String sx : vS) {
                        // This is a MySQL upsert. A new row records the current user and a UTC
                        // timestamp. A row that already exists keeps its UserID and DateTime, and
                        // only BaseQty, RIDs and RQtys are replaced.
                        dbCon.executeUpdate(""
                                + "INSERT INTO `servicerequirements` set `ServiceID`= '" + escapeSql(sx) + "' "
                                + ",`BaseQty`='" + escapeSql(vBaseQty) + "' "
                                + ",RIDs='" + escapeSql(vRIDs) + "' "
                                + ",RQtys='" + escapeSql(vRQtys) + "' "
                                + ",`UserID`='" + session.getUserId() + "' "
                                + ",`DateTime`=UTC_TIMESTAMP() "
                                + " ON DUPLICATE KEY UPDATE "
                                + "`BaseQty`='" + escapeSql(vBaseQty) + "' "
                                + ",RIDs='" + escapeSql(vRIDs) + "' "
                                + ",RQtys='" + escapeSql(vRQtys) + "' "
                        );
                    }
                    // Marking the form submitted, logging and the header message happen only after
                    // the loop has written every destination without an exception.
                    AppHelper.markFormSubmitted(req, dbCon, session);
                    AppHelper.logActivity(req, session, dbCon, AppHelper.translateWord(session, "Copied over") + " " + AppHelper.translateWord(session, session.getServiceLabel() + " " + session.getMaterialLabel()) + " " + AppHelper.translateWord(session, "Requirement") + " " + AppHelper.translateWord(session, "for") + " " + AppHelper.translateWord(session, session.getServiceLabel()) + " " + "ID:" + vServiceID + " to :" + vServiceIDs);
                    // The header buffer carries the success text, while failures reach the footer
                    // buffer through the generic catch.
                    session.setHeaderBuffer(AppHelper.translateText(session, session.getServiceLabel() + " " + session.getMaterialLabel() + " Requirement for " + session.getServiceLabel() + "") + " " + "ID:" + vServiceID + " " + AppHelper.translateText(session, "Copied over") + " to :" + vServiceIDs);

                } catch (SQLException sqlEx) {
                    // SQL failures are logged together with the last query text instead of being
                    // shown in the footer, and execution continues to appendReply.
                    AppHelper.logSqlError(dbCon.getLastQuery(), sqlEx, session, getServletInfo());
                } catch (Exception ex) {
                    session.setFooterBuffer(ex.getMessage());
                }
                // Runs whether the try finished normally or one of the catches handled an
                // exception, so modes 4 and 5 build their reply the same way.
                AppHelper.appendReply(sb, session, null);
                break;
            default:
                // The form posts back to this servlet with rpMode 4, which takes the copy branch
                // above.
                AppHelper.appendFormHeader(sb, session, vJspName, new String[]{"rpMode", "4", "action", "ServiceReq_Copy.jsp"});
                String serviceId = "";
                serviceId = AppHelper.getParamText(req, "ServiceID");
                // The source's name is looked up only to display it beside the ID in the read-only
                // field.
                ResultSetWrapper sx = dbCon.query("select `Name` from `services` where `ID`='" + escapeSql(serviceId) + "'");
                sx.next();
                String serviceName = "";
                serviceName = sx.getString("Name");
                AppHelper.appendReadOnlyField(sb, session, "ServiceID", serviceId + " : " + serviceName, "Source " + session.getServiceLabel());
                // BaseQty is prefilled from the request parameter, but the copy branch takes
                // BaseQty from the source's stored row, not from this field.
                AppHelper.appendNumberField(sb, session, "BaseQty", AppHelper.getParamText(req, "BaseQty") + "", AppHelper.translateText(session, "Base  Quantity"), vJspName + "" + "BaseQty", true);
                AppHelper.appendPicker(sb, session, "servicepicker", "ServiceIDs", "", AppHelper.translateText(session, "Copy to " + session.getServiceLabel()), true, new String[0]);
                AppHelper.appendHtml(sb, ""
                        + "     \n<hr class=\"clear\" width=\"100%\" />"
                        + "<div  class=\"scrolldiv table-responsive \">       <table  class=\"table table-condensed table-striped\"    > "
                        + "      \t<tbody><tr><th>" + AppHelper.translateText(session, "S/N") + "</th>"
                        + "<th>" + AppHelper.translateText(session, session.getMaterialLabel()) + "</th>"
                        + "<th>" + AppHelper.translateText(session, "Qty") + "</th>"
                        + "<th>" + AppHelper.translateText(session, "Unit Measure") + "</th>" + "</tr>");
                // Builds the preview table from the same stored row that the copy branch will
                // duplicate.
                rs = dbCon.query("select * from `servicerequirements` where `ServiceID`= '" + escapeSql(serviceId) + "' ");
                int k = 0;
                if (rs.next()) {
                    final String vIDs = rs.getString("RIDs");
                    final String vQtys = rs.getString("RQtys");
                    final String[] sdarr1 = AppHelper.splitValues(",", vIDs);
                    final String[] sdarr2 = AppHelper.splitValues(",", vQtys);

                    // RIDs and RQtys are parallel lists paired by position; for example, RIDs
                    // "7,9" with RQtys "2,5" map material 7 to 2 and material 9 to 5.
                    final int svsize = AppHelper.sizeOf(sdarr1);

                    // raw material id -> quantity
                    Map<String, String> qtyById = new HashMap<String, String>();
                    for (int iv = 0; iv < svsize; iv++) {
                        qtyById.put(sdarr1[iv], sdarr2[iv]);
                    }
                    // A single IN query fetches the materials. Rows come back in database order,
                    // not in RIDs order. IDs with no rawmaterials row produce no line, and a null
                    // RIDs becomes IN (NULL), which matches nothing.
                    ResultSetWrapper rs2 = dbCon.query("select * from `rawmaterials` where `ID` in (" + quotedList(vIDs) + ")");
                    while (rs2.next()) {
                        k++;
                        // Each row also registers its ID in the page's client-side RIDS map under
                        // an underscore-prefixed key. k numbers the rows from 1 for both the S/N
                        // cell and the row element id.
                        AppHelper.appendHtml(sb, "<script> pU.ps." + vJspName
                                + ".RIDS['_" + rs2.getString("ID") + "']=1;</script>"
                                + "<tr class=\"item\" id=\"" + vJspName + "item_" + k + "\">" + "<td>" + k + "</td>"
                                + "<td class=\"link \"  > <span>" + AppHelper.escapeHtml(rs2.getString("Name")) + "</span></td>"
                                + "<td class=\" \" ><input class=\"inlineeditor2 numeric\" value=\"" + qtyById.get(rs2.getString("ID")) + "\"  readonly /></td>"
                                + "<td>" + ((AppHelper.isNotBlankText(rs2.getString("Measure"))) ? " " + AppHelper.escapeHtml(rs2.getString("Measure")) : "") + "</td>" + "</tr>\t\n");

                    }

                    rs2.refreshRows();
                }

                rs.refreshRows();

                AppHelper.appendHtml(sb, ""
                        + "</tbody></table></div>");
                AppHelper.appendFooterScripts(sb, session, vJspName);
                AppHelper.appendHtml(sb, "</div>");
                break;
        }

        // Output is written for every mode, including 1 to 3 where the buffer is still empty, and
        // viewType is passed along with the title.
        AppHelper.writeOutput(req, res, dbCon, session, AppHelper.translateText(session, "Manage") + " " + session.getServiceLabel() + " " + session.getMaterialLabel() + " " + AppHelper.translateText(session, "Requirements"), sb, viewType);
    }

    // escapes a value for use inside a quoted SQL string literal
    private static String escapeSql(final String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again: a\'b becomes a\\\'b. A null value is returned as null, which
        // string concatenation then writes as the text null.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // turns a comma separated list into quoted SQL string literals
    private static String quotedList(final String csv) {
        // A null list yields the literal NULL so the IN clause still parses.
        if (csv == null) {
            return "NULL";
        }
        final StringBuilder out = new StringBuilder();
        // The limit of -1 keeps empty parts, and each part is trimmed, escaped and quoted: " 3,
        // ,5" gives '3','','5'.
        for (String part : csv.split(",", -1)) {
            if (out.length() > 0) {
                out.append(',');
            }
            out.append('\'').append(escapeSql(part.trim())).append('\'');
        }
        return out.toString();
    }

    @Override
    public String getServletInfo() {
        return SERVLET_INFO;
    }

    // Matches the servlet mapping name; getServletInfo passes it to logSqlError to label SQL
    // failures.
    private static final String SERVLET_INFO = "ServiceReq_Copy";
}
