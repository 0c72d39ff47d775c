/*
 * Shows one production participation record and deletes it on confirmation, only while the record
 * is still editable. With no matching mode the default branch looks the record up, renders its
 * details and a form that posts back with rpMode 4, the same ID and a revert flag. The rpMode 4 or
 * 5 request then checks the CSRF token, repeats the same editable lookup, deletes the row, appends
 * an activity log entry and sets a header message. Both steps build the same filter map, so a
 * record that passes the first check but leaves the edit window before the post is refused. Modes
 * 1 to 3 add nothing to the page.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Servlet implementation class ProdParticipants_Del
 */
@WebServlet(name = "ProdParticipants_Del", urlPatterns = {"/ProdParticipants_Del", "/ProdParticipants_Del.jsp"})
public class ProdParticipantsDelete extends BaseServlet {

    // Throws checked exceptions unwrapped through SneakyThrows, so a missing record in the default
    // branch leaves this method as a ConnectionException instead of being rendered.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
            SessionSettings settings) {
        AppHelper.initClientSession(request, response, settings, db);
        // Access to module 238 is checked before any parameter is read, so every mode, including
        // the delete, requires it.
        AppHelper.checkModuleAccess(request, settings, db, "238", true);
        String scriptName = AppHelper.getScriptName(request);
        String headerBuffer = "";
        StringBuilder pageBody = new StringBuilder();
        // Picks the branch below: 1 to 3 do nothing, 4 and 5 perform the delete, and any other
        // value, including the default one, shows the confirmation page.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    if (false) throw new SQLException();
                    // The delete only runs when the form's hidden revert field is present; a mode
                    // 4 request without it produces an empty page.
                    if (AppHelper.hasValue(AppHelper.getParamValue(request, "revert"))) {
                        // Checked before anything is read or changed, so a request failing this
                        // check neither queries nor deletes.
                        AppHelper.checkCsrf(request, db, settings);

                        // The ID is reduced to its plain long value, so " 007 " becomes "7"; a
                        // non-numeric value throws NumberFormatException, which the catch below
                        // logs and shows in the footer.
                        String itemID = recordId(AppHelper.getParamText(request, "ID"));
                        Map<String, String> filterInfo = new HashMap<>();
                        filterInfo.put("ID", itemID);
                        filterInfo.put("Editable","1");
                        // Users without access right 35 are limited to their own location unless
                        // their user ID is 1, so other users cannot delete another location's
                        // record by posting its ID.
                        if (!settings.isAccessAllowed(35) && settings.getUserId()!=1) {
                            // restrict to the user's own location
                        	    filterInfo.put("LocationID", settings.getLocationId()+"");
                        }

                        // The edit limit setting goes into the editable select along with the
                        // filter, so the lookup fails once the record falls outside that limit.
                        ResultSetWrapper dbResult = db.query(
                                "SELECT " + DefaultReport.selectEditable(settings.getSettingOrZero("StockIntakeEditLimit"),filterInfo));
                        StringBuilder errorReason = new StringBuilder();

                        // An empty result means the record is missing, outside the user's location
                        // or no longer editable; the thrown exception is caught below, so its
                        // message lands in the footer and nothing is deleted.
                        if (!dbResult.next()) {
                            dbResult.refreshRows();
                            throw new ConnectionException("Production participation record:" + itemID
                                    + " not found or its no longer editable");
                        }
                        // Runs only after the editable lookup found the row, and uses the
                        // normalised numeric ID in the statement.
                        db.executeUpdate("delete from `prodparticipans`   WHERE `ID` =" + itemID + " ");

                        // The log text is assembled from translated words, so its wording follows
                        // the user's language settings, and it includes the deleted ID.
                        AppHelper.appendLogActivity(request, settings, db, AppHelper.translateWord(settings, "Deleted") +
                                " " + AppHelper.translateWord(settings, "Production") + " " +
                                AppHelper.translateWord(settings, "Participation") + " " +
                                AppHelper.translateWord(settings, "record") + " " +
                                AppHelper.translateWord(settings, "with") + " ID:" + itemID + " "
                                + AppHelper.translateWord(settings, "for") + " " +
                                AppHelper.translateWord(settings, settings.getStaffLabel()) + ": " +
                                errorReason);
                        // The confirmation goes into the settings header buffer, which writeOutput
                        // renders with the page.
                        settings.setHeaderBuffer(
                                "Production Participation record with ID: '" + itemID + "'  Deleted");
                        dbResult.refreshRows();

                    }

                } catch (SQLException se) {
                    // SQL failures log the last query run on db together with this servlet's info
                    // name.
                    AppHelper.logQueryError(db.getLastQuery(), se, settings, getServletInfo());
                } catch (Exception ex) {
                    // Any other failure, such as the not-found exception or a bad ID, is logged
                    // and its message shown to the user in the footer.
                    AppHelper.logError(ex, settings);
                    settings.setFooterBuffer(ex.getMessage());

                }
                break;
            default:
                // The confirmation view needs an ID; an empty one aborts the page with a not-found
                // exception before any query runs.
                String itemID = AppHelper.getParamText(request, "ID");
                if (AppHelper.isEmptyText(itemID)) {
                    throw new ConnectionException(" Record Not Found");
                }
                // Normalised to the plain long form, so the hidden field below carries the same
                // value the delete step will parse again.
                itemID = recordId(itemID);
                Map<String, String> filterInfo = new HashMap<>();
                filterInfo.put("ID", itemID);
                filterInfo.put("Editable","1");
                // Same location restriction as the delete step, so a record shown here is one the
                // delete would also accept, unless its edit window passes in between.
                if (!settings.isAccessAllowed(35) && settings.getUserId()!=1) {
                    // restrict to the user's own location
                	filterInfo.put("LocationID", settings.getLocationId()+"");
                }
                ResultSetWrapper dbResult = db
                        .query("SELECT " + DefaultReport.selectEditable(settings.getSettingOrZero("StockIntakeEditLimit"),
                                filterInfo));
                // Only the first row is read; the lookup filters on the exact ID.
                if (dbResult.next()) {
                    // Free-text values such as names, warehouse, location and notes are escaped,
                    // while numeric IDs and the registered-by value are inserted as returned.
                    AppHelper.appendHtml(pageBody, "<table class=\"table table-condensed table-striped\">" +
                            "<tbody>" +
                            "<tr><td>" + AppHelper.translateText(settings, "Record ID") + ": </td><td>" +
                            dbResult.getString("ID") +
                            "</td></tr>" +
                            "<tr><td>" + AppHelper.translateText(settings, "Date Produced") + ": </td><td>" +
                            AppHelper.formatProducedDate(
                                    settings.timeZoneOffset, settings.getDateFormat(), 
                                    dbResult.getString("DatePurchased"),
                                    dbResult.getString("DateRegistered_")) +
                            "</td></tr>" +
                            "<tr><td>" + AppHelper.translateText(settings, "Stock-Intake") + " ID:" +
                            "</td>" +
                            "<td>" + dbResult.getString("StockIntakeID") + "</td></tr>" +
                            "<tr><td>" + AppHelper.translateText(settings, settings.getStaffLabel()) + ":" +
                            "</td>" +
                            "<td>" + dbResult.getString("StaffID") + " : " + AppHelper.escapeHtml(dbResult.getString("StaffName")) +
                            "</td></tr>" +
                            "<tr><td>" + AppHelper.translateText(settings, settings.getProductLabel()) + ":" +
                            "</td>" +
                            "<td>" + dbResult.getString("ProductID") + " : " + AppHelper.escapeHtml(dbResult.getString("Product")) +
                            "</td></tr>" +
                            "<tr><td>" + AppHelper.translateText(settings, "Qty") + ":" +
                            "</td>" +
                            "<td>" + AppHelper.formatQuantity(dbResult.getRoundedDouble("Qty"), dbResult.getString("Measure")) +
                            "</td></tr>" +
                            "<tr><td>" + AppHelper.translateText(settings, settings.getWareHouseLabel()) + ":" +
                            "</td>" +
                            "<td>" + AppHelper.escapeHtml(dbResult.getString("WareHouse")) + "</td></tr>" +
                            (
                                    (settings.getMultiOfficeLocation()==1)?"<tr><td>" + 
                                            AppHelper.translateText(settings, settings.getOfficeLocationLabel()) + ":" + "</td>" +
                                            "<td>" +  AppHelper.escapeHtml(dbResult.getString("OfficeLocation")) + "</td></tr>":""
                            ) +
                            "<tr><td>" + AppHelper.translateText(settings, "Notes") + ":" +
                            "</td>" +
                            "<td>" + AppHelper.escapeHtml(dbResult.getString("Notes")) + "</td></tr>" +
                            "<tr><td>" + AppHelper.translateText(settings, "Reg By") + ":" +
                            "</td>" +
                            "<td>" + dbResult.getString("RegisterdBy")
                            + "</td></tr>" +
                            "<tr><td>" + AppHelper.translateText(settings, "Date Registered") + ":" +
                            "</td>" +
                            "<td>" + AppHelper.formatDateTimeValue(
                                    settings.timeZoneOffset, settings.getDateFormat(), 
                                    dbResult.getString("DateRegistered") + " " + 
                                    dbResult.getString("DateRegistered_")
                            ) + "</td></tr>" +
                            "</tbody>" +
                            "</table>");

                    // The form posts back to this servlet with rpMode 4, which is the branch that
                    // performs the delete.
                    AppHelper.appendHtml(pageBody, "<form method=\"post\" rpMode=\"" + 4 + "\" " +
                            " targetcontainer=\"1\"  >");
                    // Adds the standard hidden fields for this script, which the CSRF check in the
                    // delete step relies on being submitted.
                    AppHelper.appendHiddenFields(pageBody, scriptName, settings);
                    AppHelper.appendHtml(pageBody, "<input  type=\"hidden\" name=\"ID\" value=\"" + itemID + "\"/>" +
                            "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>" +
                            "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Delete\"    />" +
                            "</form>");

                } else {
                    // Thrown out of renderPage rather than caught, so this path produces no
                    // confirmation page.
                    throw new ConnectionException("The Specified Record Not Found");
                }
                break;
        }
        // Every branch ends here, so modes that add nothing still produce a page with the
        // translated title.
        AppHelper.writeOutput(request, response, db, settings,
                AppHelper.translateText(settings, "Deleted Production Participation record"), pageBody,
                rpMode);

    }

    // Trims the text and parses it as a long, so "12 " gives "12" and "1a" throws
    // NumberFormatException; a null value fails on trim.
    private static String recordId(String value) {
        return String.valueOf(Long.parseLong(value.trim()));
    }

    @Override
    public String getServletInfo() {
        return "ProdParticipants_Del";
    }

}
