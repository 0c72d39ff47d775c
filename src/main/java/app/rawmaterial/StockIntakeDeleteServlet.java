/*
 * Deletes a raw-material stock intake in two requests. The default rpMode shows the intake record
 * and a Revert form that posts back with rpMode 4 and revert set. rpMode 4 or 5 with revert then
 * reloads the record with the same filters and refuses if part of the intake has already been
 * used. Otherwise, in one transaction, it deletes the intake and lowers the stock row. If this was
 * the stock's last intake, it points the stock's last-intake fields at the newest remaining
 * intake, or clears them. It then deletes an emptied batch, removes the journal and commits; log
 * entries and a notification follow only a successful commit.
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

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@WebServlet(name = "RawM_StockIntakeDel", urlPatterns = {"/RawM_StockIntakeDel", "/RawM_StockIntakeDel.jsp"})
public class StockIntakeDeleteServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings) {
        try {

            AppHelper.checkSession(request, response, settings, db);
            // Access is checked with checkModuleAccess2 and module "222", before the rpMode is
            // read.
            AppHelper.checkModuleAccess2(request, settings, db, "222", true);
            String scriptName = AppHelper.getScriptName(request);
            String theTitle = "";
            StringBuilder htmlBuffer = new StringBuilder();

            int rpMode = AppHelper.getIntParam(request, "rpMode");
            switch (rpMode) {
                case 4:
                case 5:
                    try {
                        // Nothing is deleted unless the revert parameter is present, which only
                        // the form built in the default branch sends.
                        if (AppHelper.isNotNullString(AppHelper.getStringParam(request, "revert"))) {

                            AppHelper.refreshSession(request, db, settings);

                            String theId = AppHelper.getRequestParam(request, "ID");

                            // The lookup filters match those of the display branch: Editable set,
                            // the StockIntakeEditLimit setting, and the user's own location unless
                            // access 124 is allowed or the user ID is 1. A record that would not
                            // display therefore cannot be deleted.
                            Map<String, String> dataMap = new HashMap<String, String>();
                            dataMap.put("ID", theId);
                            dataMap.put("Editable", "1");
                            if (!settings.isAccessAllowed(124) && settings.getUserId() != 1) {
                                dataMap.put("LocationID", "" + settings.getLocationId());
                            }
                            // getSettingOrZero passes 0 when StockIntakeEditLimit is not set.
                            ResultSetWrapper displayRst = db.query("SELECT " + DefaultReport.buildDetailedStockIntakeRawmQuery(settings.getSettingOrZero("StockIntakeEditLimit"), dataMap));
                            if (displayRst.next()) {
                                // The transaction opens only once the intake is found, and every
                                // write from here to commitSafely is committed together.
                                db.beginTransaction();
                                int CurrencyI = 0;
                                String BatchNo = displayRst.getString("BatchRefNo");
                                int batchID = displayRst.getInt("BatchID");

                                boolean isLastIntake = false;
                                String materialName = displayRst.getString("RawMaterial");
                                ResultSetWrapper stockRst = db.query("select * from `stocks_rawm` where `ID`=" + displayRst.getInt("StockID"));
                                if (stockRst.next()) {
                                    int stockID = stockRst.getInt("ID");
                                    // The intake counts as the last one when the stock row's
                                    // LastSID equals the requested ID, compared as values.
                                    if (AppHelper.isSameValue(theId, stockRst.getString("LastSID"))) {
                                        isLastIntake = true;
                                    }

                                    double presentUnitsInStock = stockRst.getRoundedDouble("UnitsInStock");
                                    double prevStockUnits = 0;
                                    double presentStockInput = displayRst.getRoundedDouble("Qty");

                                    // Refuses when the intake quantity is more than what is still
                                    // in stock. Intake 50 with 30 left means 20 were used, so the
                                    // delete is rejected, while 50 with 50 left is allowed and
                                    // brings the stock to 0.
                                    if ((presentStockInput - presentUnitsInStock) > 0.00) {
                                        throw new ConnectionException("Some part of the " + settings.getMaterialLabel() + " in that " + settings.getWareHouseLabel() + " has been used and thus the " + settings.getIntakeLabel() + " can not be deleted");
                                    }//end of if

                                    double presentQtyInStock = presentUnitsInStock - presentStockInput;

                                    // Negative, so the update adds it. For Qty 50 the SQL reads
                                    // `UnitsInStock`+(-50.0).
                                    double deltaQty = -presentStockInput;

                                    // the ID read back from the record, not the raw request value, goes into the statement
                                    db.executeUpdate("delete from `stockintakes_rawm`   WHERE `ID` =" + displayRst.getString("ID") + " ");
                                    String lastID="";
                                    
                                    StringBuilder sqlBuffer = new StringBuilder("UPDATE `stocks_rawm` SET ");
                                    //subtract it because we are deleting
                                    ResultSetWrapper lastIntakeRst=db.query("select `stockintakes_rawm`.*,`stockintakes_rawm_b`.* from `stockintakes_rawm`,`stockintakes_rawm_b` where `StockID`="+stockID+" and  `stockintakes_rawm`.`BatchID`=`stockintakes_rawm_b`.`ID_` order by `ID` desc limit 1 ");
                                    if(lastIntakeRst.next()){
                                         lastID=lastIntakeRst.getString("ID");
                                    }
                                    double lastUnitQty=0;
                                    // This quantity comes from the newest remaining intake and
                                    // only feeds the log and notification text.
                                    if(AppHelper.isNotBlank(lastID)){
                                         lastUnitQty=lastIntakeRst.getLong("Qty");
                                    }
                                    // There are three outcomes. If this was not the last intake,
                                    // only the quantity changes. If it was the last and none
                                    // remain, LastSID and LastStockDate are also set to NULL. If
                                    // it was the last and another remains, price, currency, rate,
                                    // LastSID, LastStockDate and SupplierID are copied from that
                                    // intake.
                                    if (!isLastIntake) {
                                        sqlBuffer.append("`UnitsInStock` =`UnitsInStock`+(").append(deltaQty).append("),");
                                    } else {
                                        if(AppHelper.isBlank(lastID)){
                                            sqlBuffer.append("`UnitsInStock` =`UnitsInStock`+(").append(deltaQty).append("),");
                                            sqlBuffer.append("`LastSID` = NULL,").append("`LastStockDate` = NULL");
                                        }else{
                                            sqlBuffer.append("`UnitsInStock` =`UnitsInStock`+(").append(deltaQty).append("),");
                                            sqlBuffer.append("`UnitCostPrice` = ").append(lastIntakeRst.getRoundedDouble("UnitCostPrice")).append(",");
                                            sqlBuffer.append("`Currency` = '").append(lastIntakeRst.getInt("Currency")).append("',");
                                            sqlBuffer.append("`ToGCRate` = ").append(lastIntakeRst.getRoundedDouble("ToGCRate")).append(",");

                                             sqlBuffer.append("`LastSID` = '").append(lastIntakeRst.getString("ID")).append("',");
                                             sqlBuffer.append("`LastStockDate` = '").append(lastIntakeRst.getString("DatePurchased")).append("',");
                                             sqlBuffer.append("`SupplierID` = ").append(lastIntakeRst.getLong("SupplierID")).append(" ");
                                        }
                                    }//end of if

                                   // Strips the trailing comma that the first branch leaves, so
                                   // the SET clause ends cleanly before the WHERE.
                                   String  sqlBufferStr = AppHelper.removeTrailing(sqlBuffer.toString(),',');
                                    db.executeUpdate(sqlBufferStr + " WHERE `ID` =" + stockID + " ");
                                    // remove the batch once it has no intakes left
                                    ResultSetWrapper nextResult = db.query("select count(*) as `data`   from `stockintakes_rawm` where `BatchID`=" + batchID + "");
                                    nextResult.next();
                                    if (nextResult.getInt("data") == 0) {
                                        db.executeUpdate("delete  from `stockintakes_rawm_b` where `ID_`=" + batchID + "");
                                    }

                                    // The journal is matched by the numeric form of the request
                                    // ID.
                                    AccountingReport.removeJournal(db, settings, 0, AppHelper.parseIntStripped(theId), 16);
                                    AppHelper.recordSubmission(request, db, settings);
                                    // commitSafely reports failure as false. That is turned into
                                    // an exception carrying the database's last errors, and no log
                                    // entry or notification is sent.
                                    if (db.commitSafely()) {
                                        String lineDescription=" "+AppHelper.translateText(settings, "Stock") + "-ID: " + stockID  + " " + AppHelper.translateText(settings, "Qty") + ": " +lastUnitQty+ " " + AppHelper.translateText(settings, "Name") + ": " + materialName;
                                    AppHelper.logActivity(request, settings, db, "" + AppHelper.translateText(settings, "Deleted") + " " + AppHelper.translateText(settings, settings.getMaterialLabel()) + " " + settings.getIntakeLabel() + " " + AppHelper.translateText(settings, "with") + " ID:" + theId +lineDescription+" " + AppHelper.translateText(settings, "in") + " " + AppHelper.translateText(settings, "Batch/Ref")  + ":" +BatchNo  + "");
                                    AppHelper.sendNotification(settings, db, 28, "" + AppHelper.translateText(settings, "Deleted") + " " + AppHelper.translateText(settings, settings.getMaterialLabel()) + " " + settings.getIntakeLabel() + " " + AppHelper.translateText(settings, "with") + " ID: " + theId +lineDescription+" " + AppHelper.translateText(settings, "in") + " " + AppHelper.translateText(settings, "Batch/Ref") + ": " + BatchNo + "");

                                        // Setting the header buffer passes a confirmation message
                                        // on to the output.
                                        settings.setHeaderBuffer(settings.getMaterialLabel() + " " + settings.getIntakeLabel() + " with ID: '" + theId + "'  Deleted");

                                    } else {
                                        throw new ConnectionException(db.getLastErrors());
                                    }//end of if

                                } else {
                                    throw new ConnectionException("The Associated Stock Record Not Found");
                                }//end of if
                            } else {
                                throw new ConnectionException("" + settings.getMaterialLabel() + " " + settings.getIntakeLabel() + " record:" + theId + " not found");
                            }//end of if

                        }
                    } catch (SQLException e) {
                        String sqlError = db.getLastQuery();
                        AppHelper.logSqlError(sqlError, e, settings, getServletInfo());
                    } catch (Exception ep) {
                        AppHelper.logException(ep, settings);
                        settings.setFooterBuffer(ep.getMessage());
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    break;
                default:
                    // A missing ID throws here, outside the inner try, so it reaches the outer
                    // catch and is rethrown.
                    String  theId = AppHelper.getRequestParam(request, "ID");
                    if (AppHelper.isBlank(theId)) {
                        throw new ConnectionException(" Record Not Found");
                    }

                    Map<String, String> dataMap = new HashMap<String, String>();
                    dataMap.put("ID", theId);
                    dataMap.put("Editable", "1");
                    if (!settings.isAccessAllowed(124) && settings.getUserId() != 1) {
                        dataMap.put("LocationID", "" + settings.getLocationId());
                    }
                    ResultSetWrapper displayRst = db.query("SELECT " + DefaultReport.buildDetailedStockIntakeRawmQuery(settings.getSettingOrZero("StockIntakeEditLimit"), dataMap));
                    // The result of next() is not used. An empty lookup is detected by the blank
                    // ID check that follows.
                    displayRst.next();

                    if (AppHelper.isBlank(displayRst.getString("ID"))) {
                        throw new ConnectionException("The Specified Record Not Found");
                    }

                    // The free-text fields (material, batch, warehouse, supplier, office location,
                    // remarks) pass through escapeHtml. IDs, the date and the formatted quantity
                    // are written as returned.
                    AppHelper.appendHtml(htmlBuffer,
                            "<table class=\"table table-condensed table-striped\"><tbody><tr><td>"
                            + AppHelper.translate(settings, "Record ID") + ": "
                            + "</td><td>" + displayRst.getString("ID") + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(settings, "Stock ID") + ": "
                            + "</td><td>" + displayRst.getString("StockID") + "</td></tr>"
                            + "<tr><td>" + settings.getMaterialLabel() + ":"
                            + "</td><td>" + AppHelper.escapeHtml(displayRst.getString("RawMaterial")) + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(settings, "Batch/Ref-No") + ": "
                            + "</td><td>" + AppHelper.escapeHtml(displayRst.getString("BatchRefNo")) + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(settings, "Date Purchased") + ": "
                            + "</td><td>" + displayRst.getString("DatePurchased") + "</td></tr>"
                            + "<tr><td>" + settings.getWareHouseLabel() + ":"
                            + "</td><td>" + AppHelper.escapeHtml(displayRst.getString("WareHouse")) + "</td></tr>"
                            + "<tr><td>" + settings.getSupplierLabel() + ":"
                            + "</td><td>" + AppHelper.escapeHtml(displayRst.getString("Supplier")) + "</td></tr>"
                            + "<tr><td>" + settings.getOfficeLocationLabel() + ":"
                            + "</td><td>" + AppHelper.escapeHtml(displayRst.getString("OfficeLocation")) + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(settings, "Quantity") + ": "
                            + "</td><td>" + AppHelper.formatNumber(displayRst.getRoundedDouble("Qty"), 2) + "</td></tr>"
                            + "<tr><td>" + AppHelper.translate(settings, "Remarks") + ": "
                            + "</td><td>" + AppHelper.escapeHtml(displayRst.getString("Notes")) + "</td></tr>"
                            + "</tbody>"
                            + "</table>"
                    );

                    AppHelper.appendHtml(htmlBuffer, "<div class=\"callout callout-info\">Note that the "+settings.getSupplierLabel()+" CREDIT jounal entry " +
                            " registered when this stock "+" was intaked will not be updated. To balance the "+settings.getSupplierLabel()+"'s account,"+
                            " you may have to write a DEBIT or CREDIT  journal for the "+settings.getSupplierLabel()+"</div>");

                    // Posting with rpMode 4 sends the submission to the delete case of the switch.
                    AppHelper.appendHtml(htmlBuffer, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                    AppHelper.appendHiddenFields(htmlBuffer, scriptName, settings);

                    // The hidden ID comes from the loaded record rather than the request, and
                    // revert is fixed at 1 so the delete branch acts.
                    AppHelper.appendHtml(htmlBuffer,
                            "<input  type=\"hidden\" name=\"ID\" value=\"" + displayRst.getString("ID") + "\"/>"
                            + "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                            + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Revert\"    />"
                            + "</form>"
                    );
                    break;
            }//end of switch case 
            // Both branches that reach this point write through the same call, with a translated
            // empty title.
            AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, ""), htmlBuffer, rpMode);

        } catch (Throwable e) {
            // rethrow lets any Throwable, checked or not, leave renderPage without a throws
            // clause.
            throw rethrow(e);
        }
    }

    
    
	
	    // Also serves as the source name passed to logSqlError when an SQL failure is logged.
	    @Override
    public String getServletInfo() {
        return "RawM_StockIntakeDel";
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the unchecked cast does nothing
        // at run time and the original throwable propagates as it is.
        throw (T) thrown;
    }
      
}
