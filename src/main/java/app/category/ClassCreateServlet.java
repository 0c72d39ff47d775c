/*
 * Shows the form for registering a new item class and stores what is submitted. After the session
 * and module-207 checks, the rpMode parameter picks a branch: 4 or 5 inserts a row into the class
 * table from the posted fields, 1 to 3 add nothing, and any other value renders the entry form,
 * which posts back with rpMode 4. Every branch ends in writeOutput with the markup it collected.
 */
package app.category;

import app.db.DbConnector;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * <p>
 * Create/Register Item Class in Item Class Form.
 * <p>
 */
@WebServlet(name = "Prod_ClaCreate", urlPatterns = {"/Prod_ClaCreate", "/Prod_ClaCreate.jsp"})
public class ClassCreateServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector d, SessionSettings si) {
        AppHelper.checkSession(req, resp, si, d);
        AppHelper.checkModuleAccess(req, si, d, "207", true);
        final String sn = AppHelper.getScriptName(req);
        final StringBuilder sb = new StringBuilder();
        final int mode = AppHelper.getIntParam(req, "rpMode");

        switch (mode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:

                try {
                    if (false) throw new SQLException();
                    AppHelper.logFormSubmission(req, d, si);
                    // This runs before any field is read. If it throws, the insert is skipped and
                    // the exception message reaches the footer through the general catch below.
                    AppHelper.checkRecordLimit(d, si, "`class`", AppHelper.translate(si, si.getItemClassLabel()));

                    String u_Name = AppHelper.getParam(req, "Name");
                    String u_ClassThumbImage = AppHelper.getParam(req, "ClassThumbImage");
                    String u_LocationID = "";
                    if (si.isMultiOfficeLocation()) {
                        // The location is looked up only in multi-location setups. In other setups
                        // u_LocationID stays empty until the next line.
                        u_LocationID = AppHelper.locationFilterValue(req, si, d, "-1");
                    }
                    // A blank location is stored as 0. The popup and view pages treat LocationID 0
                    // as matching every location, so such a class is shared across all of them.
                    u_LocationID = AppHelper.isBlank(u_LocationID) ? "0" : u_LocationID;

                    // A blank name throws before the insert, so no row is written and "Name not
                    // provided" is shown in the footer.
                    if (AppHelper.isBlank(u_Name)) {
                        throw new ConnectionException("Name  not provided");
                    }

                    // ClassID is passed as NULL so the database assigns the key. The name and
                    // thumbnail go through escapeSqlString before being quoted into the statement.
                    d.executeUpdate("INSERT INTO `class` (`ClassID` ,`Name`,`LocationID`,`ClassThumbImage` "
                            + ") VALUES ( NULL , '" + AppHelper.escapeSqlString(u_Name)
                            + "','" + u_LocationID + "','" + AppHelper.escapeSqlString(u_ClassThumbImage) + "')");
                    // The key is read right after the insert on the same connection. It is the id
                    // that the activity log and header message report.
                    int lastid = d.fetchLastInsertId();

                    AppHelper.recordFormSubmission(req, d, si);
                    AppHelper.logActivity(req, si, d, AppHelper.translateText(si, "Registered") + " " + AppHelper.translateText(si, si.getItemClassLabel()) + " " + AppHelper.translateText(si, "with") + " ID:" + lastid);
                    // Besides the confirmation text, the header carries a script that calls
                    // pU.refreshPop for 'prodclasspicker', the picker that the popup servlet's
                    // rows report into.
                    si.setHeaderBuffer(si.getItemClassLabel() + "with ID: '" + lastid + "'  registered" + "<script> pU.refreshPop('prodclasspicker');</script>");
                } catch (SQLException ex) {
                    AppHelper.logSqlErrorNamed(d.getLastQuery(), ex, si, getServletInfo());
                } catch (Exception ex) {
                    si.setFooterBuffer(ex.getMessage());
                }
                // This is reached after success or after either catch, so the reply holds
                // whichever header or footer message was set.
                AppHelper.appendReply(sb, si, null);
                break;
            default:
                // Only the user with id 1 sees the link to the CSV import page.
                AppHelper.appendString(sb, ""
                        + (si.getUserId() == 1 ? ("<p class=\"left\">  <a    href=\"Prod_ClaCreate_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>       Import Data </a>        </p> ") : "")
                        + "");
                // The hidden rpMode value of 4 sends the submitted form back into the insert
                // branch above.
                AppHelper.appendHiddenFields(sb, si, sn, new String[]{"rpMode", "4"});
                AppHelper.appendTextField(sb, si, "Name", "", AppHelper.translate(si, "Name"), 15);
                AppHelper.appendImagePicker(sb, si, "imagepicker", "ClassThumbImage", "Thumbnail Image", new String[0]);
                if (si.isMultiOfficeLocation()) {
                    AppHelper.appendString(sb, "<div class=\"callout callout-info\"><p>" + AppHelper.translate(si, "If the") + " " + si.getItemClassLabel() + " " + AppHelper.translate(si, "is for a particular") + " " + si.getOfficeLocationLabel() + " "
                            + AppHelper.translate(si, "then specify the") + " " + si.getOfficeLocationLabel() + "</p>" + "</div>");
                    // The empty current value and the -1 default match what locationFilterValue is
                    // given when the form is read back.
                    AppHelper.appendLocationField(sb, si, "", "-1");
                }
                AppHelper.appendFormFooter(sb, si, sn);
                break;
        }//switch(mode)

        // The page title joins a translated phrase with the configured item class label.
        AppHelper.writeOutput(req, resp, d, si, AppHelper.translate(si, "Register Product") + " " + si.getItemClassLabel(), sb, mode);
    }

    @Override
    public String getServletInfo() {
        return "Prod_ClaCreate";
    }
}
