/*
 * Converts a quantity held in one stock record into a quantity in another: it subtracts QtyF from
 * the source and adds QtyT to the destination. The two quantities are independent, so any ratio
 * between units is allowed. The default rpMode renders a two-row form whose rows are filled from a
 * popup item picker by inline script. rpMode 4 or 5 validates the posted values, checks both
 * records and the source's available units, and then writes two stock updates and two stocks_adj
 * rows in one transaction. Failures in that branch are caught and shown in the page footer instead
 * of propagating.
 */
package app.stock;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

/**
 * Both the plain path and the .jsp path reach this servlet.
 */
@WebServlet(name = "StockAdjQtyConversion", urlPatterns =
        {
            "/StockAdjQtyConversion", "/StockAdjQtyConversion.jsp"
})
public class StockAdjQtyConversionServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        // Module access is checked before any branch runs.
        AppHelper.checkModuleAccess(request, settings, db, "262", true);
        final String scriptName = AppHelper.getScriptName(request);
        StringBuilder repbuff = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // This buffer receives the priced stock units only after a successful commit; on
                // failure it stays empty but is still appended to the reply.
                StringBuilder replys = new StringBuilder();
                try {
                    AppHelper.checkCsrfToken(request, db, settings);
                    int stkidf = AppHelper.getIntParamValue(request, "StockIDF");
                    int stkidt = AppHelper.getIntParamValue(request, "StockIDT");

                    double qtyf = AppHelper.getDoubleParamValue(request, "QtyF");
                    double qtyt = AppHelper.getDoubleParamValue(request, "QtyT");
                    String umf = AppHelper.getStringParamValue(request, "UMF");
                    String umt = AppHelper.getStringParamValue(request, "UMT");
                    // Zero is allowed for either quantity; only negative values are refused.
                    if (qtyf < 0 || qtyt < 0) {
                        throw new ConnectionException(AppHelper.translateText(settings, "Quantities cannot be negative"));
                    }
                    // Converting a stock record into itself is refused before any lookup.
                    if (stkidf == stkidt) {
                        throw new ConnectionException(AppHelper.translateText(settings, "Source and destination StockID cannot be the same"));
                    }
                    Map<String, String> params = new HashMap<>();
                    params.put("StockID", "" + stkidf);
                    // Without access right 102, the source lookup is limited to the session's
                    // location.
                    if (!settings.isAccessAllowed(102)) {
                        params.put("LocationID", "" + settings.getLocationId());
                    }
                    String query = DefaultReport.buildStockSelect(params);
                    ResultSetWrapper rs = db.query("SELECT " + (query));
                    if (!rs.next()) {
                        throw new ConnectionException("The Specified Source Stock Record Not Found");
                    } else {
                        double avstock = rs.getRoundedDouble("UnitsInStock");
                        // For example, with 10 units available, QtyF 12 leaves -2 and is refused,
                        // while QtyF 10 leaves 0 and passes.
                        if ((avstock - qtyf) < 0) {
                            throw new ConnectionException("The Specified Stock does not have up to the specified Quantity:" + qtyf + " for Conversion. It has: " + rs.getString("UnitsInStock") + " Units");
                        }
                    }

                    // A fresh map is built so the source StockID does not carry over into the
                    // destination lookup.
                    params = new HashMap<>();
                    params.put("StockID", "" + stkidt);
                    if (!settings.isAccessAllowed(102)) {
                        params.put("LocationID", "" + settings.getLocationId());
                    }
                    query = DefaultReport.buildStockSelect(params);
                    ResultSetWrapper destRs = db.query("SELECT " + (query));
                    if (!destRs.next()) {
                        throw new ConnectionException("The Specified Destination Stock Record Not Found");
                    }
                    // The transaction starts only after both records are found and the source
                    // quantity is checked.
                    db.beginTransaction();

                    
                   // For example, QtyF 2, UMF kg, source 5, QtyT 2000, UMT g and destination 9
                   // give "Conversion of 2.0kg in StockID:5 to 2000.0g in StockID:9".
                   final String comm="Conversion of " + qtyf + umf + " in StockID:" + stkidf + " to " + qtyt + umt + " in StockID:" + stkidt ;
                   // quote-safe form of the remarks for the SQL literals below
                   final String sqlComm = comm.replace("\\", "\\\\").replace("'", "''");
                    
                    //source
                        db.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-(" + qtyf + ") "
                                + " WHERE `ID` =" + stkidf + " ");

                        // The source row is stored as Type 1, which the deletion page labels as a
                        // deduction, and its UnitsInStock column records the level read before the
                        // update.
                        db.executeUpdate("INSERT INTO `stocks_adj` set `ID` =seq_next_val('stocks_adj')"
                                + ",`StockID`= '" + stkidf + "'"
                                + ",`Type`= '" + 1 + "'"
                                + ",`DateTime`=UTC_TIMESTAMP() "
                                + ",`DateTime_`=UTC_TIMESTAMP() "
                                + ",`Qty`= '" + qtyf + "'"
                                + ",`Remarks`= '" + sqlComm+"'"
                                + ",`UserID`='" + settings.getUserId() + "'"
                                + ",`UnitsInStock`= '" + rs.getRoundedDouble("UnitsInStock") + "'"
                        );
                        
                        //dest
                        db.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+(" + qtyt + ") "
                                + " WHERE `ID` =" + stkidt + " ");
                        // The destination row is stored as Type 0, an addition, and records the
                        // destination's level from before the update.
                        db.executeUpdate("INSERT INTO `stocks_adj` set `ID` =seq_next_val('stocks_adj')"
                                + ",`StockID`= '" + stkidt + "'"
                                + ",`Type`= '" + 0 + "'"
                                + ",`DateTime`=UTC_TIMESTAMP() "
                                + ",`DateTime_`=UTC_TIMESTAMP() "
                                + ",`Qty`= '" + qtyt + "'"
                                + ",`Remarks`= '" + sqlComm+"'"
                                + ",`UserID`='" + settings.getUserId() + "'"
                                + ",`UnitsInStock`= '" + destRs.getRoundedDouble("UnitsInStock") + "'"
                        );
                    

                    rs.refreshRows();
                    destRs.refreshRows();
                    AppHelper.recordActivity(request, db, settings);
                    // A failed commit raises the database's errors, and the catch below shows them
                    // in the footer.
                    if (!db.commitSafely()) {
                        throw new ConnectionException(db.getLastErrors());
                    }
                    // Logging, the header message and the priced-units reply happen only after the
                    // commit succeeds.
                    AppHelper.logActivity(request, settings, db, comm);
                    settings.setHeaderBuffer(comm + "  registered");
                    AppHelper.writePricedStockUnits(db, settings, request, replys);
                } catch (SQLException e) {
                    // SQL errors are logged with the last query and the servlet info string; other
                    // exceptions show only their message in the footer.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
                } catch (Exception b) {
                    settings.setFooterBuffer(b.getMessage());
                }

                AppHelper.appendReply(repbuff, settings, replys.toString());
                break;
            default:
                // The hidden rpMode 4 makes the submitted form reach the conversion branch.
                AppHelper.appendHiddenInputs(repbuff, settings, scriptName, new String[]
                {
                    "rpMode", "4"
                });
                // The hidden inputs StockIDF/StockIDT and UMF/UMT are filled by the picker script,
                // and their names match the parameters read in the conversion branch.
                AppHelper.appendHtml(repbuff, ("<div class=\"scrolldiv table-responsive\">"
                        + "       <table class=\"table table-condensed table-striped\"><thead><tr><th class='hide'>Stock-ID</th><th>Description</th><th>Units In Stock</th><th></th><th>Qty</th><th class='hide'></th></tr></thead><tbody>"
                        + "<tr class=\"item\" ><td class='hide'><input class=\"inlineeditor2\" readonly  name=\"StockIDF\" required=\"required\"></td><td class=\"link keydivfocused\" onclick=\"pU.ps." + scriptName + ".showItemSelector(this)\"><input class=\"hidden-accessible\" popupcallback=\"pU.ps." + scriptName + ".updatecart\"><span>Click to select the source item</span></td><td></td><td>Subtract</td><td><input class=\"inlineeditor2  numeric\" errmsg=\"Enter the quantity \" value=\"\" name=\"QtyF\" required=\"required\"><span></span></td><td class='hide'><input readonly  name=\"UMF\"></td></tr>"
                        + "<tr class=\"item\" ><td class='hide'><input class=\"inlineeditor2\" readonly  name=\"StockIDT\" required=\"required\"></td><td class=\"link keydivfocused\" onclick=\"pU.ps." + scriptName + ".showItemSelector(this)\"><input class=\"hidden-accessible\" popupcallback=\"pU.ps." + scriptName + ".updatecart\"><span>Click to select the destination item</span></td><td></td><td>Add</td><td><input class=\"inlineeditor2  numeric\" errmsg=\"Enter the quantity \" value=\"\" name=\"QtyT\" required=\"required\"><span></span></td><td class='hide'><input readonly  name=\"UMT\"></td></tr>"
                        + ("</tbody>")
                        + ("</table>") + "</div>"));

                // The script creates the shared item picker once and defines the handlers on the
                // row cells.
                AppHelper.appendHtml(repbuff, "<script type=\"text/javascript\">");
                String retScript = "";
                //popup picker
                AppHelper.appendHtml(repbuff, ""
                        + "if(!pU[\"invoiceitempoppicker\"])"
                        + "        {"
                        + "        pU.createPopupPicker('invoiceitempoppicker','invoiceitempop','InvoiceSalesItemsPopJS.jsp',3,0,null);"
                        + "        }"
                        + "pU.ps." + scriptName + ".activerow=null;\n"
                        + "pU.ps." + scriptName + ".showItemSelector=function(td)\n"
                        + "{\n"
                        + "pU.ps." + scriptName + ".activerow=$(td).parent();"
                        + "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).val('').keyup();"
                        + "pU.invoiceitempoppicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                        + "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).focus();"
                        + "};\n"
                        + " pU.ps." + scriptName + ".updatecart=function(active_element,tr_)\n"
                        + "{\n"
                        + "var tr=$(tr_);"
                        + " var actrowc=pU.ps." + scriptName + ".activerow.children('td');\n"
                        + " var datarowc=tr.children('td');\n"
                        + " actrowc.eq(0).children().eq(0).val(datarowc[3].innerHTML);//StockID\n"
                        + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[0].innerHTML;//Description\n"
                        + " actrowc[2].innerHTML=datarowc[4].innerHTML;//units in stock\n"
                        + "actrowc.eq(4).children().eq(1).text(datarowc[7].innerHTML);        "
                        + "actrowc.eq(5).children().eq(0).val(datarowc[7].innerHTML);        "
                        + "actrowc=datarowc=null;\n"
                        + "}\n"
                        + ("</script> \n"
                ));

                // The footer script is appended after the page's own script.
                AppHelper.appendFooterScript(repbuff, settings, scriptName);
                break;
        }// end switch		
        // Output is written for every rpMode with the translated page title.
        AppHelper.writeOutput(request, response, db, settings, (AppHelper.translateText(settings, "Do Stock Qty Conversion/Adjustment")), repbuff, rpMode);
    }

    // This name is also passed to the SQL error log in the conversion branch.
    @Override
    public String getServletInfo() {
        return "StockAdjQtyConversion";
    }

}
