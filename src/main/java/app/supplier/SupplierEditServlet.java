/*
 * Handles editing one supplier record in a servlet that branches on the rpMode request parameter.
 * With no recognised mode it loads the supplier by ID and renders a two-tab edit form. That form
 * posts back with rpMode 5, and modes 4 and 5 validate the submitted fields, update the
 * `suppliers` row and any custom-field row, log the activity and set a saved message. Modes 1 to 3
 * add nothing to the output. Every path ends in the same writeOutput call, which receives the mode
 * along with the accumulated output buffer.
 */
package app.supplier;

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

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the servlet to both the bare path and the path ending in .jsp, so either URL reaches the
 * same handler.
 */
@WebServlet(name = "Supp_Edit", urlPatterns = {"/Supp_Edit", "/Supp_Edit.jsp"})
public class SupplierEditServlet extends BaseServlet {
    @Override
    public void renderPage(HttpServletRequest top, HttpServletResponse topResponse, DbConnector db, SessionSettings settings) {
        // The session check and the module access check run first, so no branch below reads
        // parameters or touches the database before them.
        AppHelper.checkSession(top, topResponse, settings, db);
        AppHelper.checkModuleAccess(top, settings, db, "107", true);
        String moduleScript = AppHelper.getScriptName(top);
        String sql = "";
        StringBuilder output = new StringBuilder();
        int mode = AppHelper.getIntParam(top, "rpMode");
        switch (mode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // This statement never throws, but it lets the SQLException catch below
                    // compile, because Java rejects catching a checked exception that the try body
                    // cannot throw.
                    if (false) throw new SQLException();
                    // The CSRF token is checked before any parameter is read, so a failed check
                    // reaches the generic catch and no update runs.
                    AppHelper.checkCsrfToken(top, db, settings);
                    String supplierId = AppHelper.getIdParam(top, "ID");
                    // The length limits match the maxlength values the form uses for these fields:
                    // 150 for company name and address, 20 for state/region.
                    String contactName = AppHelper.getLimitedParam(top, "ContactName", 50);
                    String companyName = AppHelper.getLimitedParam(top, "CompanyName", 150);
                    String address = AppHelper.getLimitedParam(top, "Address", 150);
                    String stateRegion = AppHelper.getLimitedParam(top, "State_Region", 20);
                    String country = AppHelper.getParamText(top, "Country");
                    String phone = AppHelper.getLimitedParam(top, "PhoneNumber", 20);
                    String mobile = AppHelper.getLimitedParam(top, "MobileNumber", 20);
                    String email = AppHelper.getLimitedParam(top, "Email", 40);
                    String website = AppHelper.getLimitedParam(top, "Website", 40);
                    // An unticked Status checkbox sends no parameter, so a missing or blank Status
                    // leaves the value at 0 and the supplier is saved as disabled.
                    String status = "0";
                    if (AppHelper.isNotBlank(AppHelper.getRawParam(top, "Status"))) {
                        status = AppHelper.getIntFormValue(top, "Status") + "";
                    }
                    int sglamAccount = AppHelper.getIntFormValue(top, "SGLAM");
                    // Because && binds tighter than ||, this requires either a contact or a
                    // company name, plus both state/region and address; for example, contact "A",
                    // blank company and blank state/region still fails on the state/region.
                    if (AppHelper.isBlank(contactName) && AppHelper.isBlank(companyName) || AppHelper.isBlank(stateRegion) || AppHelper.isBlank(address)) {
                        // Thrown here only to carry the message; the generic catch puts it in the
                        // footer buffer and nothing is written.
                        throw new ConnectionException("Either Contact Name or Company Name, or State_Region or Address not provided");
                    }
                    // The location defaults to 1 when suppliers are not tied to locations.
                    // Otherwise it comes from the location filter, falling back to the session's
                    // own location when the filter gives a blank value.
                    String locationId = "1";
                    if (settings.getSettingInt("SupplierAttachedToLocation") == 1) {
                        locationId = AppHelper.locationFilter(top, settings, db);
                        if (AppHelper.isBlank(locationId)) {
                            locationId = settings.getLocationId() + "";
                        }
                    }
                    String sqlStmt = "update `suppliers`  set `ContactName`='" + contactName + "', " + "`Address`='" + address + "', " + "`State_Region`= '" + stateRegion + "'," + "`Country`= '" + country + "'," + "`CompanyName`= '" + companyName + "', " + "`PhoneNumber`='" + phone + "', " + "`MobileNumber`='" + mobile + "', " + "`Email`='" + email + "'," + "`Website`= '" + website + "'," + "`LocationID`= '" + locationId + "'," + "`SGLAM`='" + sglamAccount + "'," + "`Status`=" + status + " ";
                    // The ID comes from getIdParam and is appended unquoted, so the update matches
                    // by numeric ID.
                    sqlStmt += " where " + "\t`ID`=" + supplierId;
                    db.executeUpdate(sqlStmt);
                    sqlStmt = "update `suppliers_cust`  set ";
                    // The custom-field builder returns a SET clause for the `suppliers_cust` row
                    // keyed by `__ID`. An empty clause means there are no custom values, and the
                    // second update is skipped to avoid an empty SET.
                    String customFields = AppHelper.buildCustomFieldClause("suppliers", -2, null, top, output, settings, db);
                    sqlStmt = sqlStmt + customFields;
                    sqlStmt = sqlStmt + " where `__ID`=" + supplierId;
                    if (!customFields.equalsIgnoreCase("")) {
                        db.executeUpdate(sqlStmt);
                    }
                    // The submission is recorded and the activity logged only after both updates
                    // succeed, since any earlier exception jumps straight to a catch block.
                    AppHelper.recordFormSubmission(top, db, settings);
                    AppHelper.logActivity(top, settings, db, AppHelper.translateForLog(settings, "Edited") + " " + AppHelper.translateForLog(settings, settings.getSupplierLabel()) + " " + AppHelper.translateForLog(settings, "with") + " ID:" + supplierId);
                    settings.setHeaderBuffer(settings.getSupplierLabel() + " account with ID: " + supplierId + "  saved");
                } catch (SQLException e) {
                    // SQL errors are logged with the last executed query and this servlet's name,
                    // from getServletInfo.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
                } catch (Exception ex) {
                    settings.setFooterBuffer(ex.getMessage());
                }
                // The reply is appended whether the save succeeded or failed, so the client always
                // gets the header or footer message set above.
                AppHelper.appendReply(output, settings, null);
                break;
            default:
                // The default branch builds the edit form from the current record; its hidden
                // rpMode of 5 makes the submit come back through the save branch.
                String supplierId = AppHelper.getIdParam(top, "ID");
                Map<String, String> queryParams = new HashMap<String, String>();
                queryParams.put("ID", supplierId);
                ResultSetWrapper record = db.query("SELECT " + DefaultReport.buildSupplierQuery(queryParams));
                // The cursor is moved to the first matching row before the fields are read.
                record.next();
                AppHelper.appendHiddenParams(output, settings, moduleScript, new String[]{"rpMode", "5"});
                AppHelper.appendString(output, "<div id=\"" + moduleScript + "tabul\" class=\"nav-tabs-custom\">" + "<ul class=\"nav nav-tabs\" >" + "<li class=\"active\"><a href=\"#" + moduleScript + "tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + AppHelper.translate(settings, "Main Info") + "</span></a></li>" + "<li><a href=\"#" + moduleScript + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + AppHelper.translate(settings, "Additional Info") + "</span></a></li> " + "</ul> " + "<div class=\"tab-content\">" + "");
                AppHelper.appendString(output, "     <div id=\"" + moduleScript + "tab1\" class=\"tab-pane active\">");
                // The location picker appears only when suppliers are tied to locations, matching
                // the condition the save branch uses to decide whether to read a location.
                if (settings.getSettingInt("SupplierAttachedToLocation") == 1) {
                    AppHelper.writeLocationPicker(output, settings, record.getString("LocationID"), null, "");
                }
                AppHelper.appendReadOnlyField(output, settings, "ID", record.getString("ID"), "ID", moduleScript + "_ID");
                // The checkbox is pre-ticked only when the stored Status is exactly 1.
                AppHelper.appendCheckboxField(output, settings, "Status", "1", "0", record.getInt("Status") == 1, AppHelper.translate(settings, "Status(enable/disable)"), null, new String[0]);
                AppHelper.appendTextField(output, settings, "ContactName", record.getString("ContactName"), AppHelper.translate(settings, "Contact Name"));
                AppHelper.appendTextFieldMaxLength(output, settings, "CompanyName", record.getString("CompanyName"), AppHelper.translate(settings, "Company Name"), 150);
                AppHelper.appendTextAreaField(output, settings, "Address", record.getString("Address"), AppHelper.translate(settings, "Address"), null, true, new String[]{"rows", "3", "maxlength", "150"});
                AppHelper.appendTextFieldMaxLength(output, settings, "State_Region", record.getString("State_Region"), AppHelper.translate(settings, "State/Region"), 20);
                //Country field
                AppHelper.addCountrySelectValue(output, settings, record.getString("Country"));
                AppHelper.appendMobileField(output, settings, "MobileNumber", record.getString("MobileNumber"), AppHelper.translate(settings, "Mobile Number"));
                AppHelper.appendInputField(output, settings, "PhoneNumber", record.getString("PhoneNumber"), AppHelper.translate(settings, "Phone Number"), 20);
                AppHelper.appendEmailField(output, settings, "Email", record.getString("Email"), AppHelper.translate(settings, "Email"));
                AppHelper.appendInputField(output, settings, "Website", record.getString("Website"), AppHelper.translate(settings, "Website"), 40);
                // The ledger account picker appears only under accrual accounting. When an account
                // is already mapped (SGLAM > 0), its name and code are looked up so the picker
                // shows "Name - Code" rather than a bare ID.
                if (settings.getSettingInt("AccrualAccounting") == 1) {
                    String accountName = "";
                    if (record.getInt("SGLAM") > 0) {
                        ResultSetWrapper sglamRecord = db.query("SELECT * FROM `accounts` where `ID`=" + record.getString("SGLAM"));
                        sglamRecord.next();
                        accountName = sglamRecord.getString("Name") + " - " + sglamRecord.getString("Code");
                        sglamRecord.refreshRows();
                    }
                    AppHelper.appendAccountPicker(output, settings, "accountpicker", "SGLAM", record.getString("SGLAM"), AppHelper.translate(settings, "Mapped General Ledger Account"), true, false, accountName, new String[0]);
                }
                AppHelper.appendString(output, "       </div><div id=\"" + moduleScript + "tab2\" class=\"tab-pane\"> ");
                //add custom fields
                AppHelper.renderCustomFieldsForTable("suppliers", 0, record, top, output, settings, db);
                AppHelper.appendString(output, "</div></div></div>");
                AppHelper.writeFormFooter(output, settings, moduleScript);
                record.refreshRows();
        }
        AppHelper.writeOutput(top, topResponse, db, settings, AppHelper.translate(settings, "Edit " + settings.getSupplierLabel()), output, mode);
    }

    // The returned name labels SQL error log entries from this servlet.
    @Override
    public String getServletInfo() {
        return "Supp_Edit";
    }
}
