/*
 * Shows one stock-adjustment record for confirmation and, when the confirmation is posted, undoes
 * that adjustment's effect on its stock row, then deletes the adjustment and its journal.
 * renderPage branches on rpMode. The default branch renders a read-only form that posts back with
 * rpMode 4 and revert=1. Modes 4 and 5 perform the reversal inside one database transaction, and
 * modes 1 to 3 add nothing. Both the display and the reversal fetch the record through
 * DefaultReport.stockAdjustmentQuery with the same filters, so a record that the query no longer
 * returns can be neither shown nor deleted.
 */
package app.stock;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import lombok.SneakyThrows;

/**
 * Both the plain path and the .jsp path reach this servlet.
 */
@WebServlet(name = "StockAdjDel", urlPatterns =
        {
            "/StockAdjDel", "/StockAdjDel.jsp"
})
public class StockAdjDelServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        // The session and module checks run before the switch, so they apply to every rpMode.
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "197", true);
        final String scriptName = AppHelper.getScriptName(request);
        String retScript = "";
        StringBuilder repbuff = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            default:
                String stockIntakeID = AppHelper.getParamText(request, "ID");
                if (AppHelper.isBlank(stockIntakeID)) {
                    throw new ConnectionException("Stock-Adjustment Record Not Found");
                }
                Map<String, String> params = new HashMap<>();
                params.put("ID", stockIntakeID);
                params.put("Editable", "1");
                // User ID 1 sees records at every location; any other user is limited to the
                // session's location.
                if (settings.getUserId() != 1) {
                    params.put("LocationID", "" + settings.getLocationId());
                }
                // The edit-limit setting is passed as zero when it is unset, together with the ID,
                // Editable and location filters.
                String query = DefaultReport.stockAdjustmentQuery(settings.getSettingOrZero("StockIntakeEditLimit"), params);
                ResultSetWrapper rs = db.query("SELECT " + query);
                rs.next();
                // A blank ID means that no editable row matched for this user and location.
                if (AppHelper.isBlank(rs.getString("ID"))) {
                    throw new ConnectionException("The Specified Stock-Adjustment Not Found or its no longer reversable");
                }
                // The form posts with rpMode 4, so the Delete button leads to the reversal branch
                // below.
                AppHelper.appendHtml(repbuff, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                AppHelper.appendHiddenFields(repbuff, scriptName, settings);
                String typee = "";
                // Type 1 is labelled as a deduction, and any other value is labelled as an
                // addition.
                int mode = rs.getInt("Type");
                if (mode == 1) {
                    typee = "Deducted Specified Qty";
                } else {
                    typee = "Added Specified Qty";
                }
                // Values read from the record are HTML-escaped before they are inserted, and the
                // readonly ID input makes the form post back the ID that was displayed.
                AppHelper.appendHtml(repbuff, (" \n"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<tr><td>ID:</td><td><input type=\"text\"  name=\"ID\" value=\"" + escapeHtml(rs.getString("ID")) + "\" readonly   />"
                        + "</td></tr>" + "<tr><td>" + AppHelper.translateText(settings, "Stock ID") + ": </td><td>" + escapeHtml(rs.getString("StockID")) + "</td></tr>" + "<tr><td>" + settings.getProductLabel()
                        + ":</td><td>" + escapeHtml(rs.getString("Product")) + "</td></tr>"
                        + "<tr><td>" + settings.getWareHouseLabel() + ":</td><td>" + escapeHtml(rs.getString("WareHouse")) + "</td></tr>"
                        + "<tr><td>" + settings.getOfficeLocationLabel() + ":</td><td>" + escapeHtml(rs.getString("OfficeLocation")) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translateText(settings, "Qty") + ": </td><td>" + AppHelper.formatQuantity(rs.getRoundedDouble("Qty"), 2) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translateText(settings, "Adjustment Type") + ": </td><td>" + typee + "</td></tr>"
                        + "<tr><td>" + AppHelper.translateText(settings, "Remarks") + ": </td><td>" + escapeHtml(rs.getString("Remarks")) + "</td></tr>"
                        + "</table> \n"));
                // The hidden revert=1 field is what makes modes 4 and 5 act; a post without it
                // changes nothing and only renders the page.
                AppHelper.appendHtml(repbuff, ("     <input  type=\"hidden\" name=\"revert\" value=\"1\"/><input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Delete\"    /></form>"));
                break;
            case 4:
            case 5:
                boolean revert = AppHelper.isTrue(AppHelper.getParamValue(request, "revert"));
                if (revert) {
                    // The CSRF token is checked before the posted ID is trusted for any write.
                    AppHelper.checkCsrfToken(request, db, settings);
                    int id = AppHelper.getIntParamValue(request, "ID");
                    if (AppHelper.isInvalidId(id)) {
                        throw new ConnectionException("Adjustment Stock Record Not Found");
                    }
                    // These are the same filters the display used, so a record that lost
                    // editability after it was shown falls through to the "not found" error.
                    Map<String, String> parms = new HashMap<>();
                    parms.put("ID", id + "");
                    parms.put("Editable", "1");
                    if (settings.getUserId() != 1) {
                        parms.put("LocationID", "" + settings.getLocationId());
                    }
                    // The variables query and rs are declared in the default branch and share the
                    // switch block's scope, so here they are assigned rather than redeclared.
                    query = DefaultReport.stockAdjustmentQuery(settings.getSettingOrZero("StockIntakeEditLimit"), parms);
                    rs = db.query("SELECT " + query);
                    if (rs.next()) {
                        // reverse the adjustment: an addition (type 0) is taken back out of the stock
                        int stkid = rs.getInt("StockID");
                        // For example, an addition (Type 0) of 5 gives opQty -5, while a deduction
                        // of 5 gives opQty +5.
                        final int adjType = rs.getInt("Type");
                        double qty = rs.getRoundedDouble("Qty");
                        double opQty = qty;
                        if (adjType == 0) {
                            opQty *= (-1);
                        }

                        ResultSetWrapper stockRs = db.query("select `UnitsInStock` from `stocks` where `ID`=" + stkid);
                        stockRs.next();
                        double availablestock = stockRs.getRoundedDouble("UnitsInStock");
                        // If the stock holds 3 units, undoing an addition of 5 gives -2 and is
                        // refused; with 7 units the result is 2 and the reversal proceeds.
                        if ((opQty + availablestock) < 0) {
                            throw new ConnectionException("Some part of the product in that stock/" + settings.getWareHouseLabel() + " has been either sold or transfered and thus stock-adjustment cannot be deleted");
                        } else {
                            // The stock level is read before the transaction begins, and this read
                            // result is released because it is not needed again.
                            stockRs.resetCursor();
                            stockRs = null;
                        }
                        // The stock update, the delete, the journal removal and the activity
                        // record either commit together or raise the database's errors.
                        db.beginTransaction();
                        //update units in stock
                        db.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+(" + opQty + ") "
                                + ",`DateOfChange`=date('" + rs.getString("DateTime") + "')"
                                + " WHERE `ID` =" + stkid + " ");
                        //delete the adjustment record and its journal

                        db.executeUpdate("delete from  `stocks_adj` where `ID`=" + id);
                        // Removes the journal entries tied to this adjustment ID.
                        AccountingReport.removeJournal(db, settings, 0, id, 23);

                        AppHelper.recordActivity(request, db, settings);
                        if (!db.commitSafely()) {
                            throw new ConnectionException(db.getLastErrors());
                        }
                        // The message uses the stored unsigned quantity, not opQty, and it is
                        // built only after a successful commit.
                        String ndata = AppHelper.translateWord(settings, "Deleted") + " " + AppHelper.translateWord(settings, "Stock") + "-" + AppHelper.translateWord(settings, "Adjustment") + " " + AppHelper.translateWord(settings, "Record") + " ID:" + id + " Qty: " + qty
                                + " " + AppHelper.translateWord(settings, settings.getProductLabel()) + ": " + rs.getString("Product")
                                + " " + AppHelper.translateWord(settings, "of") + " " + AppHelper.translateWord(settings, "Stock") + " " + AppHelper.translateWord(settings, "Record") + ": " + stkid + "";
                        AppHelper.logActivity(request, settings, db, ndata);
                        AppHelper.sendNotification(settings, db, 18, ndata);
                        // The header line is untranslated, unlike the logged and notified text.
                        settings.setHeaderBuffer("Deleted: Stock-Adjustment Record ID:" + id
                                + " " + settings.getProductLabel() + ":" + rs.getString("Product") + " of "
                                + " Stock Record: " + stkid);

                    } else {
                        throw new ConnectionException("The Specified Stock-Adjustment Record Not Found or its no longer reversable");
                    }
                }
                break;

        }// end switch

        // Output is written for every rpMode, including the empty branches.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translateText(settings, "Delete  Stock-Adjustment Record and revert its quantity in the stock"), repbuff, rpMode);
    }

    // Replaces the five HTML-special characters with entities; for example, a<"b" becomes
    // a&lt;&quot;b&quot;. Null is returned unchanged as null.
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // The servlet name doubles as its info string.
    @Override
    public String getServletInfo() {
        return "StockAdjDel";
    }

}
