/*
 * Shows a form for registering a new category row and handles what it submits, choosing the branch
 * from the integer request parameter rpMode. The session check and the module-access check run
 * before any parameter is read. When rpMode is not 1 to 5 the form is drawn, and it posts back
 * with rpMode 4. Modes 4 and 5 check the CSRF token and insert permission, insert the row, log the
 * activity and leave a message in the settings' header or footer buffer. After the switch,
 * whatever was collected in the StringBuilder goes to AppHelper.writeOutput together with rpMode.
 */
package app.category;

import app.error.ConnectionException;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/*
 * Description: Category Creation Module Servlet
 */
@WebServlet(name = "Prod_CatCreate", urlPatterns = {"/Prod_CatCreate", "/Prod_CatCreate.jsp"})
public class CategoryCreateServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector conn, SessionSettings settings) {
        AppHelper.checkSession(req, resp, settings, conn);
        // Module code "207" is the same one the edit and import servlets of this package check, so
        // access to creating, editing and importing categories is granted together.
        AppHelper.checkModuleAccess(req, settings, conn, "207", true);
        String scriptName = AppHelper.getScriptName(req);
        StringBuilder out = new StringBuilder();
        // rpMode 1 to 3 write no body here, 4 and 5 process a submission, and any other value
        // renders the form.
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
                    // The token is checked before any input is read or written, so if the check
                    // throws, the generic catch below ends the branch and no row is inserted.
                    AppHelper.checkCsrfToken(req, conn, settings);
                    AppHelper.checkInsertAllowed(conn, settings, "`categories`", AppHelper.translate(settings, settings.getItemCategoryLabel()));
                    // Retrieve any parameters which should exist in the 
                    // submission.
                    String pName = AppHelper.getAttrString(req, "Name");
                    String pStatus = "";
                    String pThumbImage = AppHelper.getAttrString(req, "CategoryThumbImage");
                    String pLocationID = "";
                    // LocationID comes from the location filter only when multi-office locations
                    // are on. Otherwise it stays empty and is replaced by "0" just below.
                    if (settings.isMultiOfficeLocation()) {
                        pLocationID = AppHelper.locationFilterValue(req, settings, conn, "-1");
                    }
                    // A blank location becomes "0". The view and popup servlets match
                    // `LocationID`=0 next to the chosen location, so such a row is listed under
                    // every location.
                    if (AppHelper.isBlank(pLocationID)) {
                        pLocationID = "0";
                    }
                    // Name is the only field checked here. A blank name throws, and the generic
                    // catch puts "Name  not provided" into the footer buffer before any insert.
                    if (AppHelper.isBlank(pName)) {
                        throw new ConnectionException("Name  not provided");
                    }

                    // CategoryID is sent as NULL so the database assigns it. Status is not among
                    // the listed columns, so its value comes from the table definition.
                    String sqlHelper = "INSERT INTO `categories` (`CategoryID` ,`Name`,`LocationID`,`CategoryThumbImage` ) VALUES ( NULL , '"
                            + pName + "',"
                            + "'" + pLocationID + "'," + "'" + pThumbImage + "')";
                    conn.executeUpdate(sqlHelper);
                    // This must follow the insert on the same connection so that the ID belongs to
                    // this row. The ID feeds both the activity log entry and the success message.
                    int itemID = conn.fetchLastInsertId();
                    // Reached only when the insert returned normally, because any exception above
                    // skips straight to a catch.
                    AppHelper.recordFormSubmission(req, conn, settings);
                    AppHelper.logActivity(req, settings, conn, AppHelper.translateForLog(settings, "Registered") + " " + AppHelper.translateForLog(settings, settings.getItemCategoryLabel()) + " " + AppHelper.translateForLog(settings, "with") + " ID:" + itemID);

                    // Success message on the page; also refreshes the category picker.
                    String message = settings.getItemCategoryLabel() + "with ID: '" + itemID + "'  registered"
                            + "<script> pU.refreshPop('prodcategorypicker');</script>";
                    settings.setHeaderBuffer(message);
                } catch (SQLException sQLException) {
                    // SQL failures are logged with the connection's last query, under the name
                    // that getServletInfo returns, "Prod_CatCreate".
                    AppHelper.logSqlErrorNamed(conn.getLastQuery(), sQLException, settings, getServletInfo());
                } catch (Exception e) {
                    // Any other failure, including a blank name, shows up only as its message in
                    // the footer buffer.
                    settings.setFooterBuffer(e.getMessage());
                }
                // Runs after either outcome of the try, so the reply reflects whichever buffer was
                // set above.
                AppHelper.appendReply(out, settings, null);
                break;
            default:
                // The import link appears only for user ID 1. For any other user the conditional
                // adds an empty string.
                AppHelper.appendHtml(out,
                        ""
                        + (settings.getUserId() == 1 ? "<p class=\"left\">  <a    href=\"Prod_CatCreate_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>       Import Data </a>        </p> " : "") //Import
                        + "");
                // The hidden rpMode of 4 sends the form's submission to the insert branch above.
                AppHelper.appendHiddenParams(out, settings, scriptName, "rpMode", "4");
                // The Name input is required and limited to 20 characters.
                AppHelper.appendRequiredTextInputMaxLength(out, settings, "Name", "", AppHelper.translate(settings, "Name"), 20);
                AppHelper.writePopupPicker(out, settings, "imagepicker", "CategoryThumbImage", "Thumbnail Image");
                if (settings.isMultiOfficeLocation()) {
                    AppHelper.appendHtml(out,
                            "<div class=\"callout callout-info\"><p>" + AppHelper.translate(settings, "If the") + " " + settings.getItemCategoryLabel() + " " + AppHelper.translate(settings, "is for a particular") + " " + settings.getOfficeLocationLabel() + " " + AppHelper.translate(settings, "then specify the") + " " + settings.getOfficeLocationLabel() + "</p></div>"
                    );
                    // The picker starts with no selection and "-1", the same "-1" given to
                    // locationFilterValue when the submission is read.
                    AppHelper.writeLocationPicker(out, settings, "", "-1");
                }
                AppHelper.writeFormFooter(out, settings, scriptName);
                break;
        }
        // Called after every branch. The title joins the translated "Register Product" with the
        // category label.
        AppHelper.writeOutput(req, resp, conn, settings, AppHelper.translate(settings, "Register Product") + " " + settings.getItemCategoryLabel(), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Prod_CatCreate";
    }
}
