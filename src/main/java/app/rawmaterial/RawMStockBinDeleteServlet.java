/*
 * Reverses a bin stock entry. Any rpMode outside 1–5 looks up the bin row by ID and renders a
 * read-only confirmation form. Posting that form with rpMode 4 and its revert field adds the bin
 * quantity back onto the parent stocks_rawm row, deletes the stocks_rawm_bin row and removes the
 * bin's journal, all inside one transaction. Both paths load the row through
 * DefaultReport.buildStockBinQuery, narrowed to the session location unless the user id is 1.
 * Modes 1–3 add nothing, and every mode ends by handing the builder to AppHelper.writeOutput.
 */
package app.rawmaterial;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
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
 * Both the bare path and the .jsp path are mapped here, so either URL reaches renderPage.
 */
@WebServlet(name = "RawM_StockBinDel", urlPatterns = {"/RawM_StockBinDel", "/RawM_StockBinDel.jsp"})
public class RawMStockBinDeleteServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnector db, SessionSettings settings) {

        AppHelper.initClientSession(request, response, settings, db);
        // The session is set up and module access is checked before any parameter is read, so
        // every rpMode branch is gated by these two calls.
        AppHelper.checkModuleAccess(request, settings, db, "168", true);
        //           ######### HEADERS ##########

        String scriptName = AppHelper.getScriptName(request);
        String sql = "";

        StringBuilder builder = new StringBuilder();

        // rpMode picks the branch: 1–3 render nothing, 4 and 5 perform the delete, and every other
        // value renders the confirmation form.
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
                    // Nothing is changed unless the revert field is non-blank. A mode 4 or 5
                    // request without it skips the CSRF check and the delete, and leaves the
                    // builder empty.
                    if (AppHelper.isNotBlank(AppHelper.getParamValue(request, "revert"))) {
                        AppHelper.checkCsrfToken(request, db, settings);

                        int hID = AppHelper.getIntParamValue(request, "ID");

                        // A blank or zero-like ID stops here with a message, before any query is
                        // built.
                        if (AppHelper.isEmptyId(hID)) {
                            throw new ConnectionException("Bin Stock Record Not Found");
                        }
                        Map<String, String> searchCriteria = new HashMap<>();
                        searchCriteria.put("ID", hID + "");
                        // For any user id other than 1, the bin row must also belong to the
                        // session's location, so other locations' bins look as if they were not
                        // found.
                        if (settings.getUserId() != 1) {
                            searchCriteria.put("LocationID", settings.getLocationId() + "");
                        }

                        sql = "SELECT " + DefaultReport.buildStockBinQuery(searchCriteria);
                        ResultSetWrapper rst = db.query(sql);
                        // A missing row throws ConnectionException, which the generic catch below
                        // turns into the footer message.
                        if (!rst.next()) {
                            throw new ConnectionException("The Specified Bin Stock Record Not Found");
                        }

                        // The parent stock id is read before the transaction because it drives the
                        // UPDATE and both messages.
                        int StockID = rst.getInt("StockID");

                        db.beginTransaction();

                        // return the bin quantity to its stock record
                        sql = "UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`+("
                                + rst.getRoundedDouble("Qty") + ") "
                                + ",`DateOfChange`=date('" + rst.getString("DateTime") + "')"
                                + " WHERE `ID` =" + StockID + " ";

                        // The bin quantity is added back to the stock row. For example, a bin Qty
                        // of 3.5 and UnitsInStock of 10 give 13.5. DateOfChange is set to the date
                        // part of the bin row's DateTime.
                        db.executeUpdate(sql);
                        sql = "delete from  `stocks_rawm_bin` where `ID`=" + hID;
                        db.executeUpdate(sql);

                        // Removes the journal that RawMStockBinRegisterServlet posted under the
                        // same bin id and code 31, so the ledger matches the deleted row.
                        AccountingReport.removeJournal(db, settings, 0, hID, 31);

                        AppHelper.recordFormSubmission(request, db, settings);

                        // A failed commit is raised with the connector's last errors, so the
                        // activity log and header message below are written only for committed
                        // deletes.
                        if (!db.commitSafely()) {
                            throw new ConnectionException(db.getLastErrors());
                        }

                        // The activity text is assembled from translated words plus the material
                        // name from the row read before the delete.
                        String apmsg = AppHelper.translate(settings, "Deleted") + " " + AppHelper.translate(settings, "Stock") + " "
                                + AppHelper.translate(settings, "in") + " " + AppHelper.translate(settings, "Bin") + " "
                                + "ID:" + hID + " " + AppHelper.translate(settings, settings.getMaterialLabel()) + ": "
                                + rst.getString("Material") + " " + AppHelper.translate(settings, "of")
                                + " " + AppHelper.translate(settings, "Stock") + " " + AppHelper.translate(settings, "Record") + ": " + StockID + "";
                        AppHelper.logActivity(request, settings, db, apmsg);

                        // The header message uses untranslated fixed text, unlike the activity log
                        // above.
                        settings.setHeaderBuffer("Deleted: " + "Stock in Bin ID:" + hID
                                + " " + settings.getMaterialLabel() + ":" + rst.getString("Material") + " "
                                + "of  Stock Record: " + StockID + "");
                    }
                } catch (SQLException ex) {
                    // SQL errors are logged with the last query and the servlet name. Other
                    // exceptions only set the footer message. Neither is rethrown, so the page is
                    // still written.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), ex, settings, getServletInfo());
                } catch (Exception ex) {
                    settings.setFooterBuffer(ex.getMessage());
                }
                break;
            }
            default: {

                // Confirmation view: the trimmed ID must be non-empty, otherwise a
                // ConnectionException is thrown outside any try block.
                String hsID = AppHelper.getTrimmedParam(request, "ID");

                if (AppHelper.isEmptyValue(hsID)) {
                    throw new ConnectionException("Bin Stock Record Not Found");
                }
                Map<String, String> searchCriteria = new HashMap<>();
                searchCriteria.put("ID", hsID);
                if (settings.getUserId() != 1) {
                    searchCriteria.put("LocationID", settings.getLocationId() + "");
                }

                sql = "SELECT " + DefaultReport.buildStockBinQuery(searchCriteria);
                ResultSetWrapper rst = db.query(sql);
                // The boolean from next() is not used. The empty-ID test that follows decides
                // whether a row was found.
                rst.next();
                if (AppHelper.isEmptyValue(rst.getString("ID"))) {
                    throw new ConnectionException("The Specified Bin Stock Record Not Found");
                }

                // The form carries rpMode 4, so submitting it reaches the delete branch.
                AppHelper.appendHtml(builder, "<form method=\"post\" rpMode=\""
                        + "4" + "\"  targetcontainer=\"1\"  >"
                        + "<div class=\"callout callout-info\">"
                        + AppHelper.translateLabel(settings, "NOTE: This will delete the Item form Bin and return the Qty back to its Stock Record")
                        + "</div>");
                AppHelper.hiddenFormFields(builder, scriptName, settings);

                String IsAssetID = (rst.getInt("IsAsset") == 1) ? "Yes" : "No";

                // The ID input is read-only and named ID, which is the parameter the delete branch
                // reads back. Text values are HTML-escaped.
                AppHelper.appendHtml(builder, " \n<table class=\"table table-condensed table-striped\" >"
                        + "<tr><td>ID:</td><td><input type=\"text\"  name=\"ID\" value=\"" + AppHelper.escapeHtml(rst.getString("ID")) + "\" readonly   /></td></tr>"
                        + "<tr><td>" + AppHelper.translateLabel(settings, "Stock ID") + ": </td><td>" + AppHelper.escapeHtml(rst.getString("StockID")) + "</td></tr>"
                        + "<tr><td>" + settings.getMaterialLabel() + ":</td><td>" + AppHelper.escapeHtml(rst.getString("Material")) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translateLabel(settings, "Unit Cost Price") + ": </td><td>"
                        + AppHelper.formatAmountWithSymbol(rst.getRoundedDouble("UnitCostPrice"), settings.getCurrencyHtmlEntityAt(rst.getInt("Currency"))) + "</td></tr>"
                        + "<tr><td>" + settings.getWareHouseLabel() + ":</td><td>" + AppHelper.escapeHtml(rst.getString("WareHouse")) + "</td></tr>"
                        + "<tr><td>" + settings.getSupplierLabel() + ":</td><td>" + AppHelper.escapeHtml(rst.getString("Supplier")) + "</td></tr>"
                        + "<tr><td>" + settings.getOfficeLocationLabel() + ":</td><td>" + AppHelper.escapeHtml(rst.getString("OfficeLocation")) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translateLabel(settings, "Qty") + ": </td><td>" + AppHelper.formatQuantity(rst.getRoundedDouble("Qty"), 2) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translateLabel(settings, "Remarks") + ": </td><td>" + AppHelper.escapeHtml(rst.getString("Remarks")) + "</td></tr>"
                        + "</table> \n");
                // This hidden revert=1 is the field the delete branch requires before it changes
                // anything.
                AppHelper.appendHtml(builder, "     "
                        + "<input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                        + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Delete\"    /></form>");
            }
            break;
        }

        // Every mode, including the empty ones, writes the page with the same translated title and
        // the original rpMode.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translateLabel(settings, "Delete") + " " + settings.getWareHouseLabel() + " " + AppHelper.translateLabel(settings, "Bin Stock Item"), builder, rpMode);
    }

    @Override
    public String getServletInfo() {
        // This name is also passed to the SQL error logger as the source label.
        return "RawM_StockBinDel";
    }

}
