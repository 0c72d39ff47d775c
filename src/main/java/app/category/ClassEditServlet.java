/*
 * Edits one existing item class. Without a submit mode it loads the row named by the ClassID
 * parameter and renders a prefilled form whose hidden rpMode is 5. Posting that form with mode 4
 * or 5 writes the name, status, location and thumbnail back to the class table, keyed by the
 * read-only LClassID field. Modes 1 to 3 produce nothing, and every branch ends in writeOutput
 * with the collected markup.
 */
package app.category;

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

/**
 * <p>
 * Edit/Update Item Class in Item Class Form.
 * <p>
 */
@WebServlet(name = "Prod_ClaEdit", urlPatterns = {"/Prod_ClaEdit", "/Prod_ClaEdit.jsp"})
public class ClassEditServlet extends BaseServlet {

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
                    // The row id comes from LClassID, the read-only field the form renders, not
                    // from the ClassID that loaded the page. It is read through getIntParam, so it
                    // reaches the WHERE clause as a number.
                    String u_ClassID = String.valueOf(AppHelper.getIntParam(req, "LClassID"));
                    String u_Name = AppHelper.getParam(req, "Name");
                    // If no Status parameter is posted, the status becomes 0 and the update
                    // disables the class. A posted value is re-read as an integer, so "1" keeps
                    // the class enabled.
                    String u_Status = AppHelper.isNotNullString(AppHelper.getRequestParam(req, "Status")) ? String.valueOf(AppHelper.getIntParam(req, "Status")) : "0";
                    String u_ClassThumbImage = AppHelper.getParam(req, "ClassThumbImage");
                    String u_LocationID = "";
                    if (si.isMultiOfficeLocation()) {
                        u_LocationID = AppHelper.locationFilterValue(req, si, d, "-1");
                    }
                    // As in the create page, a blank or single-location value is stored as 0,
                    // which the listing pages treat as visible at every location.
                    u_LocationID = AppHelper.isBlank(u_LocationID) ? "0" : u_LocationID;

                    // The name is checked before the update, so a blank name leaves the row
                    // unchanged and the message goes to the footer.
                    if (AppHelper.isBlank(u_Name)) {
                        throw new ConnectionException("Name  not provided");
                    }

                    // Every editable column is overwritten. LocationID therefore becomes 0
                    // whenever the session is single-location, even if the row had a location
                    // before.
                    d.executeUpdate("update  `class` set  "
                            + "`Name`='" + AppHelper.escapeSqlString(u_Name) + "' "
                            + ",`Status`=" + u_Status + ""
                            + ",`LocationID`='" + u_LocationID + "'"
                            + ",`ClassThumbImage`='" + AppHelper.escapeSqlString(u_ClassThumbImage) + "'"
                            + " where `ClassID`=" + u_ClassID);
                    AppHelper.recordFormSubmission(req, d, si);
                    AppHelper.logActivity(req, si, d, AppHelper.translateText(si, "Updated") + " " + AppHelper.translateText(si, si.getItemClassLabel()) + " " + AppHelper.translateText(si, "with") + " ID:" + u_ClassID);
                    // This confirms the update in the header. Unlike the create page, it sends no
                    // picker refresh script.
                    si.setHeaderBuffer(si.getItemClassLabel() + "with ID: '" + u_ClassID + "'  Updated");
                } catch (SQLException ex) {
                    AppHelper.logSqlErrorNamed(d.getLastQuery(), ex, si, getServletInfo());
                } catch (Exception ex) {
                    si.setFooterBuffer(ex.getMessage());
                }
                AppHelper.appendReply(sb, si, null);
                break;
            default:
                // Precondition: ClassID must name an existing row, because the reads below follow
                // next() without checking its result.
                String u_ClassID = String.valueOf(AppHelper.getIntParam(req, "ClassID"));
                ResultSetWrapper rs1 = d.query("SELECT * FROM `class` where `ClassID`=" + u_ClassID);
                rs1.next();

                // The hidden rpMode value of 5 sends the post back into the update branch.
                AppHelper.appendHiddenFields(sb, si, sn, new String[]{"rpMode", "5"});
                // The id is shown read-only under the name LClassID, which is the name the update
                // branch reads.
                AppHelper.appendReadOnlyField(sb, si, "LClassID", rs1.getString("ClassID"), "ID", sn + "LClassID");
                // The toggle starts on when the stored Status is 1, and it submits either 1 or 0.
                AppHelper.appendToggleField(sb, si, "Status", "1", "0", rs1.getInt("Status") == 1, AppHelper.translate(si, "Status") + "(" + AppHelper.translate(si, "enable") + "/" + AppHelper.translate(si, "disable") + ")", null, new String[0]);
                AppHelper.appendTextField(sb, si, "Name", rs1.getString("Name"), AppHelper.translate(si, "Name"), 15);
                // A preview is shown only when a thumbnail name is stored. The name is
                // HTML-escaped and placed under the res/img/items path.
                AppHelper.appendImagePickerField(sb, si, "imagepicker", "ClassThumbImage", rs1.getString("ClassThumbImage"), "Thumbnail Image", true, false, AppHelper.isNotBlank(rs1.getString("ClassThumbImage")) ? ("<div class=' text-center bordered'><img src='res/img/items/" + AppHelper.escapeHtml(rs1.getString("ClassThumbImage")) + "' class='img-squared ThumbImage'/></div>") : "", new String[0]);
                if (si.isMultiOfficeLocation()) {
                    AppHelper.appendString(sb, "<div class=\"callout callout-info\"><p>" + AppHelper.translate(si, "If the") + " " + si.getItemClassLabel() + " " + AppHelper.translate(si, "is for a particular") + " " + si.getOfficeLocationLabel() + " " + AppHelper.translate(si, "then specify the") + " " + si.getOfficeLocationLabel() + "</p>" + "</div>");
                    // Preselects the stored LocationID and uses -1 as the default, the same value
                    // the update branch passes to locationFilterValue.
                    AppHelper.appendLocationField(sb, si, rs1.getString("LocationID"), "-1");
                }
                AppHelper.appendFormFooter(sb, si, sn);
                rs1.refreshRows();
                break;
        }//switch(mode)

        AppHelper.writeOutput(req, resp, d, si, AppHelper.translate(si, "Edit Item " + si.getItemClassLabel()), sb, mode);
    }

    @Override
    public String getServletInfo() {
        return "Prod_ClaEdit";
    }
}
