/*
 * Shows an edit form for one category row and saves its changes, switching on the rpMode request
 * parameter. When rpMode is not 1 to 5, the row whose CategoryID comes from the request is loaded
 * and drawn as a form with a hidden rpMode of 5 and a read-only LCategoryID field. On submission
 * (mode 4 or 5), the CSRF token is checked, an UPDATE is built from the posted fields, and the
 * result is recorded in the header or footer buffer. The form carries the row's ID back as
 * LCategoryID, not CategoryID. After the switch, the StringBuilder's content goes to
 * AppHelper.writeOutput.
 */
package app.category;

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

/*
 * Description: Edit Category Module Servlet
 */
@WebServlet(name = "Prod_CatEdit", urlPatterns = {"/Prod_CatEdit", "/Prod_CatEdit.jsp"})
public class CategoryEditServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector conn, SessionSettings settings) {
        AppHelper.checkSession(req, resp, settings, conn);
        AppHelper.checkModuleAccess(req, settings, conn, "207", true);
        String scriptName = AppHelper.getScriptName(req);
        StringBuilder out = new StringBuilder();
        int rpMode = AppHelper.getIntParam(req, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 5:
            case 4:
                try {
                    if (false) throw new SQLException();
                    // Retrieve any parameters which should exist in the 
                    // submission.
                    AppHelper.checkCsrfToken(req, conn, settings);
                    // The row to update is named by LCategoryID, the read-only field that the form
                    // branch below fills from the loaded row.
                    String pCategoryID = AppHelper.getAttrString(req, "LCategoryID");
                    String pName = AppHelper.getAttrString(req, "Name");
                    String pStatus = "";
                    // An unchecked toggle may send no Status at all, so an absent or null value is
                    // stored as "0". When the value is present, the posted value is stored.
                    if (AppHelper.isNotNullString(AppHelper.getRequestParam(req, "Status"))) {
                        pStatus = AppHelper.getAttrString(req, "Status");
                    } else {
                        pStatus = "0";
                    }
                    String pThumbImage = AppHelper.getAttrString(req, "CategoryThumbImage");
                    String pLocationID = "";
                    // Same rule as on create: outside multi-office mode, or when the filter is
                    // blank, LocationID becomes "0", which the listing pages show under every
                    // location.
                    if (settings.isMultiOfficeLocation()) {
                        pLocationID = AppHelper.locationFilterValue(req, settings, conn, "-1");
                    }
                    if (AppHelper.isBlank(pLocationID)) {
                        pLocationID = "0";
                    }
                    // A blank name throws before the update runs, so the stored row keeps its
                    // values and the footer buffer shows the message.
                    if (AppHelper.isBlank(pName)) {
                        throw new ConnectionException("Name  not provided");
                    }
                    // Every editable column is rewritten on each save. Whatever the form posts for
                    // Name, Status, LocationID and the thumbnail replaces the stored value.
                    String SQL = "update  `categories` set  `Name`='" + pName + "' "
                            + ",`Status`='" + pStatus + "'" + ",`LocationID`='" + pLocationID + "'"
                            + ",`CategoryThumbImage`='" + pThumbImage + "'"
                            + " where `CategoryID`='" + pCategoryID + "'";
                    // The update's effect is not inspected. The success message below follows
                    // whenever executeUpdate returns without throwing.
                    conn.executeUpdate(SQL);
                    AppHelper.recordFormSubmission(req, conn, settings);
                    AppHelper.logActivity(req, settings, conn, AppHelper.translateForLog(settings, "Updated") + " " + AppHelper.translateForLog(settings, settings.getItemCategoryLabel()) + " " + AppHelper.translateForLog(settings, "with") + " ID:" + pCategoryID);

                    settings.setHeaderBuffer(settings.getItemCategoryLabel() + "with ID: '" + pCategoryID + "'  Updated");
                } catch (SQLException sQLException) {
                    // Logged under "Prod_CatEdit", the name getServletInfo returns.
                    AppHelper.logSqlErrorNamed(conn.getLastQuery(), sQLException, settings, getServletInfo());
                } catch (Exception e) {
                    // Covers the blank-name case and any other non-SQL failure. Only the message
                    // reaches the page, through the footer buffer.
                    settings.setFooterBuffer(e.getMessage());
                }
                // Runs after either outcome of the try, using whichever buffer was set.
                AppHelper.appendReply(out, settings, null);
                break;
            default:
                // The form branch reads the plain CategoryID parameter, which the view servlet's
                // edit icon puts in its link.
                String pCategoryID = AppHelper.getAttrString(req, "CategoryID");
                String sql = "SELECT * FROM `categories` where `CategoryID`='" + pCategoryID + "'";
                ResultSetWrapper rows = conn.query(sql);
                // Only the first matching row is read, and every field below takes its value from
                // that row.
                rows.next();
                // Hidden rpMode 5 sends the save to the shared 4/5 branch above.
                AppHelper.appendHiddenParams(out, settings, scriptName, "rpMode", "5");
                AppHelper.appendReadOnlyTextInputWithId(out, settings, "LCategoryID", rows.getString("CategoryID"), "ID", scriptName + "LCategoryID");
                // The toggle is checked when the stored Status is 1. "1" and "0" are passed as its
                // two values, matching the "0" the save branch uses when Status is absent.
                AppHelper.appendToggleCheckbox(out, settings, "Status", "1", "0", rows.getInt("Status") == 1, AppHelper.translate(settings, "Status") + "(" + AppHelper.translate(settings, "enable") + "/" + AppHelper.translate(settings, "disable") + ")", null);
                AppHelper.appendRequiredTextInputMaxLength(out, settings, "Name", rows.getString("Name"), AppHelper.translate(settings, "Name"), 20);
                // The stored thumbnail name is preselected. When it is not blank, it is previewed
                // from res/img/items/ with the name HTML-escaped; a blank name gives no preview.
                AppHelper.writePopupPickerGroup(out, settings, "imagepicker", "CategoryThumbImage", rows.getString("CategoryThumbImage"), "Thumbnail Image", true, false,
                        AppHelper.isNotBlank(rows.getString("CategoryThumbImage")) ?
                        "<div class=' text-center bordered'><img src='res/img/items/" + AppHelper.escapeHtml(rows.getString("CategoryThumbImage")) + "' class='img-squared ThumbImage'/></div>"
                        : ""
                );
                if (settings.isMultiOfficeLocation()) {
                    AppHelper.appendHtml(out,
                            "<div class=\"callout callout-info\"><p>" + AppHelper.translate(settings, "If the") + " " + settings.getItemCategoryLabel() + " " + AppHelper.translate(settings, "is for a particular") + " " + settings.getOfficeLocationLabel() + " " + AppHelper.translate(settings, "then specify the") + " " + settings.getOfficeLocationLabel() + "</p></div>"
                    );
                    // The location picker starts on the row's stored LocationID.
                    AppHelper.writeLocationPicker(out, settings, rows.getString("LocationID"), "-1");
                }
                AppHelper.writeFormFooter(out, settings, scriptName);
                // Called once every value from the row has been read, as the view and popup
                // servlets do after their loops.
                rows.refreshRows();
                break;
        }
        AppHelper.writeOutput(req, resp, conn, settings, AppHelper.translate(settings, "Edit Item") + " " + settings.getItemCategoryLabel(), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Prod_CatEdit";
    }
}
