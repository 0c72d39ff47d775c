/*
 * Registers which staff took part in production stock-intakes. For any rpMode other than 1 to 5,
 * it renders an entry form with a comma-separated stock-intake ID list and a staff picker. With
 * rpMode 4 or 5, it inserts one prodparticipans row for every pairing of a positive stock-intake
 * ID with a staff ID. Session and module-238 access are checked before either path, and the CSRF
 * token is checked before any insert. Success or error text goes into the session header or footer
 * buffer, which appendMessages renders before writeOutput sends the page.
 */
package app.stock;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import app.db.DbConnector;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import java.sql.SQLException;

@WebServlet(name = "ProdParticipants_Reg", urlPatterns = {"/ProdParticipants_Reg", "/ProdParticipants_Reg.jsp"})
public class ProdParticipantsRegServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // Both checks run before the mode is read, so neither the form nor the insert path is
        // built until they have been called; what a failed check does is decided inside AppHelper.
        AppHelper.checkSession(request, response, session,db);
        AppHelper.checkModuleAccess(request, session,db, "238", true);

        String scriptName = AppHelper.getScriptName(request);
        String sKey = "";
        StringBuilder strBuf = new StringBuilder();

        // Modes 1 to 3 add nothing to the buffer, so writeOutput receives an empty StringBuilder
        // for them.
        switch (AppHelper.getIntParam(request, "rpMode")) {
            case 1:
            case 2:
            case 3:
                break;

            default: // show registration form page

                //after submitting on error,form fields are refilled               
                AppHelper.appendEntryFormStart(strBuf, session, scriptName, new String[]{"rpMode", "4"});
                // Starts empty and takes the SIIDS value only when the request has one, so a first
                // visit shows a blank ID list.
                String siids = "";
                if (AppHelper.hasValue(AppHelper.getRequestValue(request, "SIIDS"))) {
                    siids = AppHelper.getParamValue(request, "SIIDS");
                }
                AppHelper.appendIdListField(strBuf, session, "SIIDS", siids,
                        AppHelper.translate(session, "Production Stock-Intake") + " ID(s)");

                // The field name StaffIDS, ending in a capital S, is the parameter name the insert
                // branch reads back.
                AppHelper.appendStaffPicker(strBuf, session, "staffpicker", "StaffIDS", "", AppHelper.translate(session, "Participated Staff"), true);
                AppHelper.appendFooter(strBuf, session, scriptName);
                break;

            case 4:
            case 5:

                try {
if (false) throw new SQLException();

                    // The token is verified before any parameter is read. A failure thrown here
                    // ends in one of the catch blocks below, so no row is written.
                    AppHelper.verifyCsrfToken(request, db, session);
                    
                    String sidsList = AppHelper.getStringParam(request, "SIIDS");
                    String staIDS = AppHelper.getStringParam(request, "StaffIDS");

                    // The ConnectionException is caught by the generic handler below, and its
                    // message is shown in the footer instead of a success header.
                    if (staIDS.isEmpty() || sidsList.isEmpty()) {
                        throw new ConnectionException("Form not filled completely");
                    }
                    // Both lists are split on commas after trimChar is applied to their commas.
                    String[] siidArray = AppHelper.splitBy(",", AppHelper.trimChar(sidsList, ','));
                    String[] si_parts = AppHelper.splitBy(",", AppHelper.trimChar(staIDS, ','));
                    if (si_parts.length == 0 || siidArray.length == 0) {
                        throw new ConnectionException("No record provided");
                    }
                    // countn counts attempted inserts. For example, SIIDS 7,9 with staff 3,4 runs
                    // four inserts, (7,3), (7,4), (9,3) and (9,4). An entry that does not parse to
                    // a positive number adds nothing.
                    int countn = 0;
                    for (String siid : siidArray) {// each sid
                        int s_id = AppHelper.parseIntSafe(siid);
                        if (s_id > 0) {
                            for (String s : si_parts) { // each parts
                                // escape backslashes and quotes so the staff id stays inside its SQL literal
                                String staffId = s.replace("\\", "\\\\").replace("'", "''");
                                // Each row stores the stock-intake ID, the staff ID and the
                                // current user's ID as RegisterdBy. The code makes no duplicate
                                // check, so submitting the same pair twice runs the insert twice.
                                db.executeUpdate("INSERT INTO `prodparticipans` set  `StockIntakeID`='" + s_id + "'," + "`StaffID`='" + staffId + "'" + ",`RegisterdBy`=" + session.getUserId());
                                countn++;
                            }
                        }
                    }

                    // A count of zero means no stock-intake ID was positive, so the submission
                    // record, the log entry and the success header below are all skipped.
                    if (countn == 0) {
                        throw new ConnectionException("No record was saved, check the data provided");
                    }
                    // These steps run only after at least one insert call, and both the log text
                    // and the header quote the raw SIIDS string.
                    AppHelper.recordSubmission(request, db, session);
                    AppHelper.logActivity(request, session, db, AppHelper.translateForLog(session, "Registered") + " " + AppHelper.translateForLog(session, "Production") + " " + AppHelper.translateForLog(session, "Participants") + " " + AppHelper.translateForLog(session, "for") + " " + AppHelper.translateForLog(session, "Stock") + "-" + AppHelper.translateForLog(session, "Intake") + ":" + sidsList);
                    session.setHeaderBuffer("Specified Production Participants for Stock-Intakes:" + sidsList + " Registered");

                } catch (SQLException e) {
                    // SQL errors are logged with the connector's last query and this servlet's
                    // info name; no footer message is set on this path.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, this.getServletInfo());
                } catch (Exception e) {
                    session.setFooterBuffer(e.getMessage());
                }
                // The buffered session messages are appended whether the insert path succeeded or
                // failed.
                AppHelper.appendMessages(strBuf, session, null);
                break;

        }

        AppHelper.writeOutput(
                request,
                response,
                db,
                session,
                AppHelper.translate(session, "Register Production Participants"),
                strBuf,
                AppHelper.getIntParam(request, "rpMode"));

    }

    // This name is the one passed to logSqlErrorNamed when an insert fails.
    @Override
    public String getServletInfo() {
        return "ProdParticipants_Reg";
    }

}
