/*
 * Shows and saves the reorder level of a single stock record. With no recognised rpMode, the
 * handler looks up a stock row and renders its details with an edit form that posts back with
 * rpMode 5. The lookup is limited to the user's location unless permission 102 is held. Modes 4
 * and 5 read that form and repeat the lookup with the same location filter. They then update the
 * stocks table inside a transaction and, once that commits, optionally update the product default.
 * Messages go to the session header or footer buffers, and every branch finishes by writing
 * sbuilder through AppHelper.writeOutput.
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

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "StockReorderLevelEdit", urlPatterns = {"/StockReorderLevelEdit", "/StockReorderLevelEdit.jsp"})
public class StockReorderLevelEditServlet extends BaseServlet {

    // The returned name also labels SQL errors logged by the save branch.
    @Override
    public String getServletInfo() {
        return "StockReorderLevelEdit";
    }

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector sdb, SessionSettings session) {
        // The session check and the module check for codes 90, 91 and 92 both run before any
        // request value is read.
        AppHelper.checkSession(request, response, session, sdb);
        AppHelper.checkModuleAccess2(request, session, sdb, "90,91,92", true);
        String ScriptName = AppHelper.getScriptName(request);
        String ID;
        String sql = "";
        StringBuilder sbuilder = new StringBuilder();

        int rpMode = AppHelper.getRequestInt(request, "rpMode");

        // Modes 1 to 3 add nothing to sbuilder, so only the page frame produced by writeOutput is
        // sent.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5://save edited data
                try {
                    AppHelper.ensureSettings(request, sdb, session);
                    int SID = AppHelper.getRequestIntParam(request, "SUID");
                    int ReordeLevel = AppHelper.getRequestIntParam(request, "ReOderLevel");
                    String PID = AppHelper.getRequestParamValue(request, "ProductID");
                    // UpdateProduct is parsed only when its raw text is non-empty, so an unset
                    // toggle becomes 0 and the product table is left alone.
                    int UpdateProduct = (AppHelper.isNotEmptyString(AppHelper.getRequestText(request, "UpdateProduct"))) ? AppHelper.getRequestIntParam(request, "UpdateProduct") : 0;

                    // These throws are caught by the generic handler below, which puts the message
                    // in the footer buffer.
                    if (AppHelper.isInvalidValue(SID)) {
                        throw new ConnectionException("Stock Record Not Found");
                    }
                    if (AppHelper.isInvalidValue(ReordeLevel)) {
                        throw new ConnectionException("New ReOder-Level not provided");
                    }
                    // The same stock query used for display is re-run, so a user without
                    // permission 102 cannot save a stock ID from another location: no row comes
                    // back and the not-found message is raised.
                    Map<String, String> filterparams = new HashMap<>();
                    filterparams.put("StockID", SID + "");
                    if (!session.isAccessAllowed(102)) {
                        filterparams.put("LocationID", "" + session.getLocationId());
                    }

                    sql = "SELECT " + DefaultReport.stockQuery(filterparams);

                    ResultSetWrapper rs = sdb.query(sql);
                    if (rs.next()) {
                        sdb.beginTransaction();
                        // saveoption 1 is honoured only with permission 102. In that case every
                        // stocks row sharing the product ID is updated, for example one row per
                        // warehouse. Otherwise only the row with this stock ID changes.
                        if (AppHelper.getRequestIntParam(request, "saveoption") == 1 && session.isAccessAllowed(102)) {
                            sql = "UPDATE `stocks` SET `ReOderLevel` = " + ReordeLevel + " "
                                    + " WHERE `PID` ='" + escapeSql(PID) + "' ";
                        } else {
                            sql = "UPDATE `stocks` SET `ReOderLevel` = " + ReordeLevel + " "
                                    + " WHERE `ID` =" + SID + " ";
                        }
                        sdb.executeUpdate(sql);
                        AppHelper.logDbActivity(request, sdb, session);

                        // The product update below runs after the commit and outside the
                        // transaction, so a failure there does not undo the stock change.
                        if (sdb.commitSafely()) {
                            if (UpdateProduct == 1) {
                                sql = "update products set `ReOderLevel`='" + ReordeLevel + "' "
                                        + " where `ID`='" + escapeSql(PID) + "'";
                                sdb.executeUpdate(sql);
                            }
                            AppHelper.logActivity(request, session, sdb, AppHelper.translateWord(session, "Changed") + " " + AppHelper.translateWord(session, "Reorder") + " " + AppHelper.translateWord(session, "Level") + " " + AppHelper.translateWord(session, "of") + " " + AppHelper.translateWord(session, "Stock") + " ID: " + SID + " " + AppHelper.translateWord(session, "to") + " :" + ReordeLevel);
                            // The activity log text is built from translated words, while the
                            // header confirmation is written untranslated.
                            session.setHeaderBuffer("Reorder-Level of Stock ID: " + SID + " has been changed to :" + ReordeLevel);
                        } else {
                            // A failed commit turns the connector's last errors into the footer
                            // message through the generic catch.
                            throw new ConnectionException(sdb.getLastErrors());
                        }
                        rs.refreshRows();
                    } else {
                        throw new ConnectionException("The Specified Stock Record Not Found");
                    }
                } catch (SQLException ex) {
                    // This branch logs the failing query and sets no footer message of its own.
                    AppHelper.logServletSqlError(sdb.getLastQuery(), ex, session, getServletInfo());
                } catch (Exception ex) {
                    session.setFooterBuffer(ex.getMessage());
                    // The last SQL assigned is logged; it may still be empty if the failure
                    // happened before any query was built.
                    AppHelper.logErrorMessage(session, sql);
                }
                AppHelper.appendReply(sbuilder, session, null);
                break;
            default:
                // The ID parameter takes precedence, and SUID, the name the edit form itself
                // posts, is the fallback.
                ID = AppHelper.getRequestString(request, "ID");
                if (AppHelper.isEmptyString(ID)) {
                    ID = AppHelper.getRequestParamValue(request, "SUID");
                }
                Map<String, String> filterparams = new HashMap<>();
                // With a blank ID no StockID filter is added, so the row shown is whichever one
                // the stock query returns first.
                if (AppHelper.isNotBlankString(ID)) {
                    filterparams.put("StockID", ID);
                }
                if (!session.isAccessAllowed(102)) {
                    filterparams.put("LocationID", "" + session.getLocationId());
                }
                ResultSetWrapper rs = sdb.query("SELECT " + DefaultReport.stockQuery(filterparams));
                if (rs.next()) {

                    // The form posts rpMode 5, which routes the submission to the save branch.
                    AppHelper.appendFormParams(sbuilder, session, ScriptName, new String[]{"rpMode", "5"});
                    AppHelper.appendString(sbuilder, "<table class=\"table table-condensed table-striped\"><tbody>"
                            + "<tr><td>" + session.getSupplierLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("Supplier")) + "</td></tr>"
                            + "<tr><td>" + session.getProductLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("Product")) + "</td></tr>"
                            + "<tr><td>" + AppHelper.translateString(session, "Units In Stock") + "</td><td>" + AppHelper.formatQuantityUnit(rs.getRoundedDouble("UnitsInStock"), rs.getString("Measure")) + "</td></tr>"
                            + "<tr><td>" + AppHelper.translateString(session, "Reorder Level") + "</td><td>" + rs.getString("ReOderLevel") + "</td></tr>"
                            + "<tr><td>" + session.getWareHouseLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("WareHouse")) + "</td></tr>"
                            + "<tr><td>" + session.getOfficeLocationLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("OfficeLocation")) + "</td></tr>"
                            + "</tbody>"
                            + "</table>");
                    AppHelper.appendString(sbuilder, "<hr class=\"clear\" width=\"100%\" />");
                    // The SUID, ProductID and ReOderLevel field names must match the parameters
                    // read by the save branch.
                    AppHelper.appendEditableField(sbuilder, session, "SUID", rs.getString("ID"), "Stock ID", ScriptName + "_ID");
                    AppHelper.appendEditableField(sbuilder, session, "ProductID", rs.getString("PID"), "Product ID", ScriptName + "_PID");
                    // The field is prefilled with the current level, so submitting unchanged
                    // stores the same value again.
                    AppHelper.appendNumberField(sbuilder, session, "ReOderLevel", rs.getString("ReOderLevel"), AppHelper.translateString(session, "New Reorder Level"), true);

                    // The all-warehouses toggle is offered only to holders of permission 102,
                    // matching the check the save branch makes.
                    if (session.isAccessAllowed(102)) {
                        AppHelper.appendToggleField(sbuilder, session, "saveoption", "1", "0", false, AppHelper.translateString(session, "Update Reorder Level for all Stock-Items of this product in all") + " " + session.getWareHouseLabel(), null);
                    }
                    // The product-default toggle starts switched on only when
                    // getMultiOfficeLocation returns 0.
                    AppHelper.appendToggleField(sbuilder, session, "UpdateProduct", "1", "0", (session.getMultiOfficeLocation() == 0), AppHelper.translateString(session, "Update the product's default Reorder Level"), null);
                    AppHelper.appendSaveControls(sbuilder, session, ScriptName);
                } else {
                    session.setFooterBuffer("The Specified Stock Record Not Found");
                }
                rs.refreshRows();
                break;
        }

        // rpMode is passed on so the output writer can format the reply for the mode that was
        // handled.
        AppHelper.writeOutput(request, response, sdb, session, AppHelper.translateString(session, "Change Stock Reorder Level"), sbuilder, rpMode);
    }

    // Escapes backslashes and single quotes for use inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Backslashes are doubled and each single quote becomes two, so O'Brien\ becomes
        // O''Brien\\. A null input returns null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

}
