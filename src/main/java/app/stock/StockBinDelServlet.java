/*
 * Deletes a stock bin record and returns its quantity to the stock record it came from. With an
 * rpMode not listed in the switch, the ID request parameter selects the record, which is shown
 * read-only in a confirmation form that posts with rpMode 4 and a hidden revert flag. In modes 4
 * and 5, when revert is present, the code checks the CSRF token, reloads the record under the same
 * location filter, and in one transaction adds its Qty back to stocks, deletes the stocks_bin row
 * and removes its journal, then logs the activity. Modes 1 to 3 produce no output.
 */
package app.stock;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

@WebServlet(name = "StockBinDel", urlPatterns = {"/StockBinDel", "/StockBinDel.jsp"})
public class StockBinDelServlet extends BaseServlet {

    // SneakyThrows lets checked exceptions raised in the body leave renderPage without a throws
    // clause.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "199", true);

        String scriptName = AppHelper.getScriptName(request);
        String responseTitle = "";
        StringBuilder out = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");

        switch (rpMode) {

            case 1:

            case 2:

            case 3:
                break;

            case 4:

            case 5:
                try {

                    // Data is changed only when revert is sent; the confirmation form below
                    // supplies it, so a request with rpMode 4 but no revert does nothing.
                    if (AppHelper.hasValue(AppHelper.getParamValue(request, "revert"))) {
                        // The CSRF token is checked before the ID is read or any query runs.
                        AppHelper.checkCsrfToken(request, db, settings);

                        int ID = AppHelper.getRequestInt(request, "ID");

                        if (AppHelper.stripHtmlTags(ID)) {
                            throw new ConnectionException("Bin Stock Record Not Found");
                        }
                        // Uses the same filter shape as the confirmation page, so the delete can
                        // reach only a record that page could display.
                        Map filters = new HashMap();
                        filters.put("ID", ID + "");
                        // Users without all-location access only see their own location's record
                        if (settings.getAccessLevel() != 1) {
                            filters.put("LocationID", "" + settings.getLocationId());
                        }
                        ResultSetWrapper rs = db.query("SELECT " + DefaultReport.stockBinSelect(filters));

                        // Only the first row is used, and a missing record aborts before the
                        // transaction begins.
                        if (!rs.next()) {
                            throw new ConnectionException("The Specified Bin Stock Record Not Found");
                        }
                        int StockID = rs.getInt("StockID");
                        // The stock row gets the bin's Qty added back and its DateOfChange set to
                        // the date of the bin entry; for example, a bin Qty of 4 against a stock
                        // of 10 units leaves 14.
                        db.beginTransaction();
                        db.executeUpdate("UPDATE `stocks` SET"
                                + " `UnitsInStock` = `UnitsInStock`+(" + rs.getDoubleValue("Qty") + ") "
                                + ",`DateOfChange`=date('" + rs.getString("DateTime") + "')"
                                + " WHERE"
                                + " `ID` =" + StockID + " ");
                        db.executeUpdate("delete from "
                                + " `stocks_bin` where"
                                + " `ID`=" + ID + "");
                        // The journal tied to this bin ID under 24 is removed inside the same
                        // transaction as the stock and bin changes.
                        AccountingReport.removeJournal(db, settings, 0, ID, 24);

                        AppHelper.recordFormSubmission(request, db, settings);
                        // When the commit fails, the last database errors are thrown and caught
                        // below, so the activity log and the header message are written only after
                        // a successful commit.
                        if (!db.commitSafely()) {
                            throw new ConnectionException(db.getLastErrors());
                        }
                        AppHelper.logActivity(request, settings, db, "" + AppHelper.translateText(settings, "Deleted") + " " + AppHelper.translateText(settings, "Stock") + " " + AppHelper.translateText(settings, "in") + " " + AppHelper.translateText(settings, "Bin") + " ID:" + ID + " " + AppHelper.translateText(settings, settings.productLabel()) + ": " + rs.getString("Product") + " " + AppHelper.translateText(settings, "of") + " " + AppHelper.translateText(settings, "Stock") + " " + AppHelper.translateText(settings, "Record") + ": " + StockID + "");
                        settings.setHeaderBuffer("Deleted: Stock in Bin ID:" + ID + " " + settings.productLabel() + ":" + rs.getString("Product") + " of  Stock Record: " + StockID + "");
                    }

                } catch (SQLException exc) {
                    // SQL errors are logged with the last query and the name returned by
                    // getServletInfo.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), exc, settings, getServletInfo());
                } catch (Exception ce) {
                    // Any other exception, including the not-found ConnectionExceptions above,
                    // becomes the session error message instead of leaving the method.
                    String errMsg = ce.getMessage();
                    settings.setErrorMessage(errMsg);
                }
                break;

            default: {
                // Outside the try block, so a blank ID here throws out of renderPage.
                String ID = AppHelper.getParamText(request, "ID");

                if (AppHelper.isBlank(ID)) {
                    throw new ConnectionException("Bin Stock Record Not Found");
                }
                Map _filters = new HashMap();
                _filters.put("ID", ID);
                if (settings.getAccessLevel() != 1) {
                    _filters.put("LocationID", "" + settings.getLocationId());
                }
                ResultSetWrapper rs = db.query("SELECT " + DefaultReport.stockBinSelect(_filters));
                // Moves the cursor to the first row at most; any further rows are ignored.
                while (rs.next()) {
                    break;
                }
                // A blank ID column is treated as no matching record.
                if (AppHelper.isBlank(rs.getString("ID"))) {
                    throw new ConnectionException("The Specified Bin Stock Record Not Found");
                }
                // The form posts back with rpMode 4, which routes the submission to the deletion
                // branch.
                AppHelper.appendText(out, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  ><div class=\"callout callout-info\">" + AppHelper.translate(settings, "NOTE: This will delete the Item form Bin and return the Qty back to its Stock Record") + "</div>");
                AppHelper.appendHiddenFormFields(out, scriptName, settings);
                String assets = "";
                if (rs.getInt("IsAsset") == 1) {
                    assets = "Yes";
                } else {
                    assets = "No";
                }
                // The read-only ID input is what carries the record ID into the posted request.
                AppHelper.appendText(out, " "
                        + "\n<table class=\"" + "table table-condensed table-striped" + "\" >"
                        + "<tr><td>" + "ID" + ":" + "</td><td>" + "<input type=\"" + "text" + "\"  name=\"" + "ID" + "\" value=\"" + rs.getString("ID") + "\" readonly  " + " /></td></tr>"
                        + "<tr><td>" + AppHelper.translate(settings, "Stock ID") + ":" + " " + "</td><td>" + rs.getString("StockID") + "</td></tr>"
                        + "<tr><td>" + settings.productLabel() + ":" + "</td><td>" + AppHelper.escapeXmlAttr(rs.getString("Product")) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translate(settings, "Unit Cost Price") + ":" + " " + "</td><td>" + AppHelper.formatAmountWithSymbol(rs.getDoubleValue("UnitCostPrice"), settings.getCurrencySymbol(rs.getInt("Currency"))) + "</td></tr>"
                        + "<tr><td>" + (settings.wareHouseLabel()) + ":" + "</td><td>" + AppHelper.escapeXmlAttr(rs.getString("WareHouse")) + "</td></tr>"
                        + "<tr><td>" + (settings.supplierLabel()) + ":" + "</td><td>" + AppHelper.escapeXmlAttr(rs.getString("Supplier")) + "</td></tr>"
                        + "<tr><td>" + (settings.officeLocationLabel()) + ":" + "</td><td>" + AppHelper.escapeXmlAttr(rs.getString("OfficeLocation")) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translate(settings, "Qty") + ":" + " " + "</td><td>" + AppHelper.formatQuantity(rs.getDoubleValue("Qty"), 2) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translate(settings, "Remarks") + ":" + " " + "</td><td>" + AppHelper.escapeXmlAttr(rs.getString("Remarks")) + "</td></tr>"
                        + "</table> "
                        + "\n" + "");

                // The hidden revert field set to 1 is the flag the deletion branch checks before
                // changing anything.
                AppHelper.appendText(out, ""
                        + "     " + "<input  type=\"hidden\" name=\"" + "revert" + "\" value=\"1\"/>"
                        + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Delete\"    /></form>");
            }
            break;

        }
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Delete") + " " + settings.wareHouseLabel() + " " + AppHelper.translate(settings, "Bin Stock Item"), out, rpMode);
    }

    // This name also labels SQL errors logged by the deletion branch.
    @Override
    public String getServletInfo() {
        return "StockBinDel";
    }

}
