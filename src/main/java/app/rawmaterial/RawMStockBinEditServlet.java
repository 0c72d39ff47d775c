/*
 * Edits an existing bin entry. The default mode renders a form pre-filled with the bin row's
 * quantity, asset/liability choice and remarks, posting rpMode 5. Modes 4 and 5 validate the input
 * and reload both the bin row and its parent stock row. They then move the quantity difference
 * between stocks_rawm and stocks_rawm_bin and store the new IsAsset and Remarks, all in one
 * transaction. Because the difference is subtracted from the stock and added to the bin, the
 * combined quantity of the two rows stays the same. escapeSqlText prepares the two free-text
 * values written by the UPDATE.
 */
package app.rawmaterial;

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

@WebServlet(name = "RawM_StockBinEdit", urlPatterns = {"/RawM_StockBinEdit", "/RawM_StockBinEdit.jsp"})
public class RawMStockBinEditServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector db, SessionSettings settings) {

        AppHelper.initClientSession(request, response, settings, db);
        // The session and module checks run before any branch, so every mode is gated by them.
        AppHelper.checkModuleAccess(request, settings, db, "168", true);
        //           ######### HEADERS ##########

        String scriptName = AppHelper.getScriptName(request);
        String sql = "";

        StringBuilder builder = new StringBuilder();

        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                break;
            }
            case 4:
            case 5: {

                try {

                    // Unlike the delete servlet, the CSRF check here runs for every mode 4 or 5
                    // request, before any parameter is used.
                    AppHelper.checkCsrfToken(request, db, settings);

                    String oId = AppHelper.getStringParam(request, "ID");
                    String nRemn = AppHelper.getStringParam(request, "Remarks");
                    String nIsAsset = AppHelper.getStringParam(request, "IsAsset");
                    // The new quantity is parsed as a double. Zero or negative values are rejected
                    // below, so a bin cannot be emptied here; the delete servlet returns a whole
                    // bin to stock.
                    double nQty = AppHelper.getDoubleParam(request, "Qty");

                    if (AppHelper.isEmptyValue(oId)) {
                        throw new ConnectionException("Stock Record Not Found");
                    }

                    if (AppHelper.isEmptyValue(nRemn)) {
                        throw new ConnectionException("Remarks not provided");
                    }
                    if (nQty <= 0.0) {
                        throw new ConnectionException("Quantity  not provided");
                    }

                    Map<String, String> searchCriteria = new HashMap<>();
                    searchCriteria.put("ID", oId);
                    // For any user id other than 1, the bin must belong to the session's location,
                    // otherwise it is reported as not found.
                    if (settings.getUserId() != 1) {
                        searchCriteria.put("LocationID", settings.getLocationId() + "");
                    }
                    sql = "SELECT " + DefaultReport.buildStockBinQuery(searchCriteria);
                    ResultSetWrapper rst = db.query(sql);
                    if (!rst.next()) {
                        throw new ConnectionException("The Specified Bin Stock Record Not Found");
                    }
                    int sStockID = rst.getInt("StockID");

                    Map<String, String> searchCriteria2 = new HashMap<>();
                    // The parent stock lookup always filters by the session location, and it
                    // filters by StockID only when the bin holds a valid one.
                    if (AppHelper.isValidId(sStockID)) {
                        searchCriteria2.put("StockID", sStockID + "");
                    }
                    searchCriteria2.put("LocationID", settings.getLocationId() + "");
                    sql = "SELECT " + DefaultReport.buildRawmStocksQuery(searchCriteria2);
                    ResultSetWrapper rst2 = db.query(sql);
                    if (!rst2.next()) {
                        throw new ConnectionException("The Specified Stock Record Not Found");
                    }

                    // difference between the new and the current bin quantity
                    double units = nQty - rst.getRoundedDouble("Qty");

                    // Only an increase needs stock to draw from. For example, bin Qty 5, new Qty 8
                    // gives units 3; with UnitsInStock 2, 2 − 3 = −1, so the edit is refused. A
                    // decrease is never blocked, because it returns units to stock.
                    if ((units > 0.0) && (rst2.getRoundedDouble("UnitsInStock") - units) < 0.0) {
                        throw new ConnectionException("The Specified Stock does not have up to the"
                                + " specified additional Quantity:" + units + " for transfer. It has: " + rst2.getString("UnitsInStock") + " Units");
                    }

                    // The transaction covers the optional stock update, the bin update and the
                    // form-submission record.
                    db.beginTransaction();
                    // An unchanged quantity gives units 0, and the stock row is left untouched.
                    // Otherwise units is subtracted: Qty 5 edited to 3 gives −2, so UnitsInStock
                    // rises by 2. DateOfChange takes the date part of the bin's DateTime.
                    if (units != 0.0) {
                        sql = "UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`-("
                                + units + ") "
                                + ",`DateOfChange`=date('" + rst.getString("DateTime") + "')"
                                + " WHERE `ID` =" + sStockID + " ";

                        db.executeUpdate(sql);
                    }
                    // Adding units makes the bin Qty equal the posted value, for example 5 + 3 =
                    // 8. The WHERE clause uses the integer ID from the fetched row rather than the
                    // raw parameter.
                    sql = "update `stocks_rawm_bin` set `Qty`=`Qty`+(" + units + ")"
                            + ",`IsAsset` ='" + escapeSqlText(nIsAsset) + "'"
                            + ",`Remarks`= '" + escapeSqlText(nRemn) + "'"
                            + " where `ID`=" + rst.getInt("ID");
                    db.executeUpdate(sql);

                    AppHelper.recordFormSubmission(request, db, settings);

                    // A failed commit is raised with the connector's errors and ends in the
                    // footer, so nothing is logged as edited.
                    if (!db.commitSafely()) {
                        throw new ConnectionException(db.getLastErrors());
                    }

                    String apmsg = AppHelper.translate(settings, "Edited") + " " + AppHelper.translate(settings, "Stock") + " "
                            + AppHelper.translate(settings, "in") + " " + AppHelper.translate(settings, "Bin") + " "
                            + "ID:" + oId + " , " + rst.getString("Material") + " "
                            + AppHelper.translate(settings, "of") + " " + AppHelper.translate(settings, "Stock") + " "
                            + AppHelper.translate(settings, "Record") + ": " + sStockID + "";

                    AppHelper.logActivity(request, settings, db, apmsg);

                    settings.setHeaderBuffer("Edited: " + "Stock in Bin ID:" + oId + " , " + rst.getString("Material") + " of  Stock Record:" + sStockID + "");
                } catch (SQLException ex) {
                    // SQL errors are logged with the last query. Other errors set the footer and
                    // log the last SQL text built, which can be either SELECT or an UPDATE.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, settings, getServletInfo());
                } catch (Exception ex) {
                    settings.setFooterBuffer(ex.getMessage());
                    AppHelper.logDebug(settings, sql);
                }

                // The reply is appended for success and failure alike, reporting whatever the
                // header or footer buffers now hold.
                AppHelper.appendReply(builder, settings, null);
                break;
            }
            default: {

                // Get the ID of the record to be edited                    
                String eID = AppHelper.getTrimmedParam(request, "ID");

                Map<String, String> searchCriteria = new HashMap<>();
                searchCriteria.put("ID", eID);
                if (settings.getUserId() != 1) {
                    // For any user id other than 1, the lookup is narrowed to the session's
                    // location, as in the save path.
                    searchCriteria.put("LocationID", settings.getLocationId() + "");
                }
                sql = "SELECT " + DefaultReport.buildStockBinQuery(searchCriteria);
                ResultSetWrapper rs = db.query(sql);

                // The result of next() is not checked. A row counts as found only when its ID
                // column is non-empty.
                rs.next();
                if (AppHelper.isEmptyValue(rs.getString("ID"))) {
                    throw new ConnectionException("The Specified Bin Stock Record Not Found");
                }

                // The hidden rpMode 5 sends the submitted form into the save branch.
                AppHelper.writeHiddenInputs(builder, settings, scriptName, new String[]{"rpMode", "5"});

                AppHelper.appendHtml(builder, "<table class=\"table table-condensed table-striped\"><tbody>"
                        + "<tr><td>" + AppHelper.translateLabel(settings, "Stock ID") + "</td><td>" + rs.getString("StockID") + "</td></tr>"
                        + "<tr><td>" + settings.getMaterialLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("Material")) + "</td></tr>"
                        + "<tr><td>" + settings.getSupplierLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("Supplier")) + "</td></tr>"
                        + "<tr><td>" + settings.getWareHouseLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("WareHouse")) + "</td></tr>"
                        + "<tr><td>" + settings.getOfficeLocationLabel() + "</td><td>" + AppHelper.escapeHtml(rs.getString("OfficeLocation")) + "</td></tr>"
                        + "</tbody>"
                        + "</table>");

                String assetChecked = "";
                String liabilityChecked = "";
                // IsAsset 1 pre-checks the asset radio; any other value pre-checks the liability
                // radio.
                if (rs.getInt("IsAsset") == 1) {
                    assetChecked = "checked";
                    liabilityChecked = "";
                } else {
                    assetChecked = "";
                    liabilityChecked = "checked";
                }

                // ------------ add some fields here
                AppHelper.appendHtml(builder, "      <hr class=\"clear\" width=\"100%\" />\n");
                // The read-only field is named ID, which the save branch reads as oId to reload
                // the bin row.
                AppHelper.appendReadOnlyTextInputWithId(builder, settings, "ID", rs.getString("ID"), "Record ID", scriptName + "_ID");

                // Qty is pre-filled with the current amount rounded to two decimals. Submitting it
                // unchanged yields units 0 and skips the stock update.
                AppHelper.appendFormField(builder, settings, "Qty", AppHelper.formatQuantity(rs.getRoundedDouble("Qty"), 2),
                        AppHelper.translateLabel(settings, "Quantity to transfer"), true);

                // Both radios share the name IsAsset with values 1 and 0. The chosen value is
                // stored as posted, after escaping.
                AppHelper.appendLabeledHtml(builder, settings, "Stock Value",
                        "     <input name=\"IsAsset\"   rbig=\"1\" type=\"radio\" value=\"1\" " + assetChecked + " />Is Asset(Can still be sold later)\n"
                        + "     <br/>\n"
                        + "     <input name=\"IsAsset\"   rbig=\"1\" type=\"radio\"  value=\"0\" " + liabilityChecked + " />Is Liability(Totally Damaged)\n");

                // Remarks are required by the save branch and limited to 250 characters in the
                // browser.
                AppHelper.appendTextArea(builder, settings, "Remarks", rs.getString("Remarks"), AppHelper.translateLabel(settings, "Remarks"), null, true, new String[]{"rows", "2", "maxlength", "250"});

                AppHelper.defaultDataEntryFormFooter(builder, settings, scriptName);

            }
            break;
        }
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translateLabel(settings, "Edit") + " " + settings.getWareHouseLabel() + " " + AppHelper.translateLabel(settings, "Bin Stock Item"), builder, rpMode);
    }

    @Override
    public String getServletInfo() {
        // This name also labels SQL errors logged by the save branch.
        return "RawM_StockBinEdit";
    }

    // Escapes text for a single-quoted SQL literal. Backslashes are doubled first, then each quote
    // is prefixed with one. For example, O'Neil becomes O\'Neil; in the reverse order the added
    // backslash would be doubled to O\\'Neil. Null is returned as null, and string concatenation
    // then writes the word null.
    private static String escapeSqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

}
