/*
 * Shows one raw-material stock transfer for deletion and, on a confirmed post, reverses it. The
 * default mode looks the transfer up through the shared stock-transfer select, filtered by ID, by
 * editability and, for any user other than ID 1, by the user's source location. It then renders
 * the details and a delete form. Modes 4 and 5 repeat the same lookup and check that the
 * destination stock can give the quantity back. In one transaction they move the units back,
 * delete the transfer row and record the submission, then log and notify once the commit succeeds.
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
import app.error.IntCounter;
import app.session.SessionSettings;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.AppHelper;
import app.web2.WebUtils;

/**
 * Answers on both the bare path and the .jsp path under one servlet name; getServletInfo returns
 * the same name.
 */
@WebServlet(name = "RawM_StockTransferDel", urlPatterns = {"/RawM_StockTransferDel", "/RawM_StockTransferDel.jsp"})
public class RawMaterialStockTransferDelServlet extends BaseServlet {

    /**
     * Shows a raw-material stock-transfer record for deletion and reverts it on confirmation.
     *
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, final DbConnector db, final SessionSettings session) {
        ///check for session id
        AppHelper.checkSession(request, response, session, db);
        ///check permission for viewing this resource 
        AppHelper.checkModuleAccess(request, session, db, "132", true);
        ///get the current script or servlet name
        final String scriptName = AppHelper.getScriptName(request);
        // Holds the most recent statement text; only the revert branch assigns it.
        String sql = "";
        // Collects the page body; it stays empty in modes 1 to 5, so their outcome reaches the
        // user only through the session header and footer buffers.
        final StringBuilder content = new StringBuilder();
        int rpMode = WebUtils.getIntParam(request, "rpMode");
        switch (rpMode) {
            default:
                ///show the transfer details and the delete confirmation form
                {

                    final String id = WebUtils.getIdParam(request, "ID");
                    if (WebUtils.isBlank(id)) {
                        throw new ConnectionException("Stock-Transfer Record Not Found");
                    }
                    // These filters go to DefaultReport.stockTransferSelect together with the
                    // StockIntakeEditLimit setting (0 when unset), so a transfer outside them
                    // reads as not found.
                    Map<String, String> wheres = new HashMap<>();
                    wheres.put("TransferID", id);

                    wheres.put("Editable", "1");
                    // User ID 1 may see transfers from any location; every other user only sees
                    // transfers whose source is their own location.
                    if (session.getUserId() != 1) {
                        wheres.put("SourceLocationID", session.getLocationId() + "");
                    }

                    ResultSetWrapper rs = db.query("SELECT " + DefaultReport.stockTransferSelect(session.getSettingOrZero("StockIntakeEditLimit"), wheres));

                    // A missing match shows up as a blank ID on the first row and gives the
                    // not-found error instead of an empty page.
                    rs.next();
                    if (WebUtils.isBlank(rs.getString("ID"))) {
                        throw new ConnectionException("The Specified Stock-Transfer Not Found  or its no longer reversable");
                    }
                    IntCounter inc = new IntCounter(1);
                    String transferedQtyString = AppHelper.formatQuantityRecorded(rs.getRoundedDouble("Qty"), rs.getString("Measure"), rs.getString("MeasureC"), inc);
                    WebUtils.appendString(content, " \n<table class=\"table table-condensed table-striped\" ><tr><td>" + AppHelper.translate(session, "Stock Transfer ID") + ": </td><td><span >" + rs.getString("ID") + "</span> </td></tr>"
                            + "<tr><td>" + session.getMaterialLabel() + ":</td><td><span >" + rs.getString("RawMaterial") + "</span></td></tr>"
                            + "<tr><td>" + AppHelper.translate(session, "Quantity:  ") + "</td><td><span >" + transferedQtyString + "</span></td></tr>"
                            + "<tr><td>" + AppHelper.translate(session, "Date/Time") + ": </td><td><span >" + rs.getString("DateTime") + " " + rs.getString("DateTime_") + "</span></td></tr>"
                            + "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>"
                            + "<tr><td>" + AppHelper.translate(session, "Source Stock ID") + ": </td><td><span >  " + rs.getString("SSID") + "</span></td></tr>"
                            + "<tr><td>" + AppHelper.translate(session, "Source") + " " + session.getWareHouseLabel() + ":</td><td><span >" + rs.getString("SourceWareHouse") + "</span></td></tr>"
                            + (session.getMultiOfficeLocation() == 1 ? "<tr><td>" + AppHelper.translate(session, "Source") + " " + session.getOfficeLocationLabel() + ":</td><td><span >" + rs.getString("SourceOfficeLocation") + "</span></td></tr>" : "")
                            + "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>"
                            + "<tr><td>" + AppHelper.translate(session, "Destination Stock ID") + ": </td><td><span >  " + rs.getString("DSID") + "</span></td></tr>"
                            + "<tr><td>" + AppHelper.translate(session, "Destination") + " " + session.getWareHouseLabel() + ":</td><td><span >" + rs.getString("DestWareHouse") + "</span></td></tr>"
                            + (session.getMultiOfficeLocation() == 1 ? "<tr><td>" + AppHelper.translate(session, "Destination") + " " + session.getOfficeLocationLabel() + ":</td><td><span >" + rs.getString("DestOfficeLocation") + "</span></td></tr>" : "")
                            + "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>"
                            + "<tr><td>" + AppHelper.translate(session, "Transfered By") + ": </td><td><span >" + rs.getString("UserID") + " : " + session.getUserFullName(rs.getInt("UserID")) + "</span></td></tr>"
                            + "</table> \n");
                    // The form is tagged with rpMode 4, the value the revert branch below handles.
                    WebUtils.appendString(content, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");

                    AppHelper.hiddenFormFields(content, scriptName, session);
                    // The hidden revert=1 field is what makes the revert branch act; a post
                    // without it changes nothing.
                    WebUtils.appendString(content, "<input type=\"hidden\" name=\"ID\" value=\"" + rs.getString("ID") + "\"  /> "
                            + "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                            + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Delete\"    />"
                            + "</form>");
                }
                break;
            // Modes 1 to 3 do nothing here and still fall through to the shared output call with
            // an empty body.
            case 1:
            case 2:
            case 3:
                break;
            // With no break, mode 4 falls into mode 5, so both run the revert.
            case 4:

            case 5:
                ///revert the stock movement and delete the transfer record
                try {
                    // A request without a revert value skips all work and still renders the empty
                    // page.
                    boolean revert = WebUtils.isNotNullString(WebUtils.getRequestValue(request, "revert"));
                    if (revert) {
                        // The CSRF token is checked before the ID is read or any row is touched.
                        WebUtils.checkCsrfToken(request, db, session);
                        final String id = WebUtils.getAttrString(request, "ID");
                        if (WebUtils.isBlank(id)) {
                            throw new ConnectionException("Stock-Transfer Record Not Found");
                        }
                        Map<String, String> wheres = new HashMap<>();
                        wheres.put("TransferID", id);

                        wheres.put("Editable", "1");
                        if (session.getUserId() != 1) {
                            wheres.put("SourceLocationID", session.getLocationId() + "");
                        }

                        // The record is read again under the same filters, so a transfer that has
                        // stopped being editable since the form was shown is refused here.
                        ResultSetWrapper rs = db.query("SELECT " + DefaultReport.stockTransferSelect(session.getSettingOrZero("StockIntakeEditLimit"), wheres));

                        if (!rs.next()) {
                            throw new ConnectionException("The Specified Stock-Transfer Record Not Found or its no longer reversable");

                        }
                        final double qty = rs.getRoundedDouble("Qty");

                        int destinationStockID = rs.getInt("DSID");

                        int sourceStockID = rs.getInt("SSID");
                        ResultSetWrapper destinationStockRs = db.query("select `UnitsInStock` from `stocks_rawm` where `ID`=" + destinationStockID);
                        destinationStockRs.next();
                        // This applies only to received transfers. For example, if 50 units were
                        // transferred and the destination now holds 30, then 30 - 50 = -20 and the
                        // delete is refused, because those units were already sold or moved on.
                        if (rs.getInt("Recieved") == 1 && (destinationStockRs.getRoundedDouble("UnitsInStock") - qty) < 0) {
                            throw new ConnectionException("Some part of the Material in the destination stock/" + session.getWareHouseLabel() + " has been either sold or transfered and thus stock-transfer cannot be deleted");
                        }
                        destinationStockRs.resetCursor();

                        sql = null;
                        // Both stock updates, the delete and the submission record commit or roll
                        // back as one unit.
                        db.beginTransaction();

                        // Stock is moved back only for received transfers. An unreceived one never
                        // credited the destination, so only its record is deleted.
                        if (rs.getInt("Recieved") == 1) {
                            // Takes the quantity back from the destination stock and sets its
                            // change date to the transfer's date, not today.
                            sql = "UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`-" + qty + "" + ",`DateOfChange`=date('" + rs.getString("DateTime") + "')"
                                    + " WHERE `ID` =" + destinationStockID + " ";
                            db.executeUpdate(sql);

                            // Credits the same quantity to the source stock. With 50 units, a
                            // destination of 120 becomes 70 and a source of 200 becomes 250.
                            sql = "UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`+" + qty + " "
                                    + "" + ",`DateOfChange`=date('" + rs.getString("DateTime") + "')"
                                    + " WHERE `ID` =" + sourceStockID + " ";
                            db.executeUpdate(sql);
                        }
                        // Deletes by the row ID taken from the query result rather than by the raw
                        // request value.
                        db.executeUpdate("delete from  `stocktransfer_rawm` where `ID`=" + rs.getInt("ID"));

                        WebUtils.recordFormSubmission(request, db, session);
                        // Logging, the notification (type 29) and the header message run only
                        // after a successful commit. A failed commit throws with the database's
                        // last errors, which the general catch below shows and rolls back.
                        if (db.commitSafely()) {
                            String desc = AppHelper.translate(session, "Deleted") + " " + AppHelper.translate(session, "Stock")+ "-" + AppHelper.translate(session, "Transfer") + " " + AppHelper.translate(session, "Record")+" ID:" + id + " "
                                    + "Qty: " + qty + " " + AppHelper.translate(session, session.getMaterialLabel()) + ": " + rs.getString("RawMaterial") + " "
                                    + AppHelper.translate(session, "of") + " "  + AppHelper.translate(session, "Source") + " "+ AppHelper.translate(session, "Stock") + "-" + AppHelper.translate(session, "Record") + ": " + sourceStockID + " "
                                    + AppHelper.translate(session, "and") + " "  + AppHelper.translate(session, "Destination") + " "+ AppHelper.translate(session, "Stock") + "-" + AppHelper.translate(session, "Record")+ ": " + (destinationStockID);
                            ///log user activity
                            AppHelper.logActivity(request, session, db, desc);
                            ///send notification
                            AppHelper.sendNotification(session, db, 29, desc);
                            session.setHeaderBuffer("Deleted: Stock-Transfer Record ID:" + id + " " + session.getMaterialLabel() + ":" + rs.getString("RawMaterial")
                                    + " of  Source Stock-Record: " + sourceStockID + " and Destination Stock-Record: " + destinationStockID
                            );
                        } else {
                            throw new ConnectionException(db.getLastErrors());
                        }

                    }
                } catch (SQLException ex) {
                    // SQL failures are logged with the last query and rolled back, but no message
                    // is put in the footer for the user.
                    WebUtils.logSqlErrorNamed(db.getLastQuery(), ex, session, this.getServletInfo());
                    db.rollbackSafely(getServletInfo());
                } catch (Exception ex) {
                    // Any other failure, including the not-found and stock-shortage errors above,
                    // shows its message in the footer after the rollback.
                    session.setFooterBuffer(ex.getMessage());
                    db.rollbackSafely(getServletInfo());
                }

                break;
        }

        // Runs for every mode, so a revert post still returns a page whose body is empty.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Delete" + "  Stock-Transfer Record"), content, rpMode);
    }

    // This name also labels SQL error logs and rollbacks in the revert branch.
    @Override
    public String getServletInfo() {
        return "RawM_StockTransferDel";
    }

}
