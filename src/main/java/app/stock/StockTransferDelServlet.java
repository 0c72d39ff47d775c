/*
 * Deletes one stock transfer and, if it had been received, moves its quantity back from the
 * destination stock row to the source row. Any rpMode other than 1 to 5 loads the transfer by ID
 * and renders its details with a form that posts back with rpMode 4, the ID and revert=1. That
 * post, after a CSRF check, runs the same query again to confirm the record still qualifies,
 * checks the destination can give the quantity back, then in one transaction adjusts both stock
 * rows, deletes the transfer and commits. Only after a successful commit are the activity log,
 * notification and header message written.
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
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.error.ConnectionException;
import app.error.IntCounter;

@WebServlet(name = "StockTransferDel", urlPatterns = {"/StockTransferDel", "/StockTransferDel.jsp"})

public class StockTransferDelServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnector db, final SessionSettings settings) {
        AppHelper.checkSession(request, response, settings, db);
        AppHelper.checkModuleAccess(request, settings, db, "104", true);

        final String mname = AppHelper.getScriptName(request);
        String html = "";
        final StringBuilder sb = new StringBuilder();
        int mode = AppHelper.getIntParam(request, "rpMode");
        switch (mode) {
            case 4:
            case 5:
                try {

                    // Only a post that carries revert reaches the delete; mode 4 or 5 without it
                    // writes just the page title.
                    String revert = AppHelper.getParamValue(request, "revert");

                    if (AppHelper.isNotNullString(revert)) {
                        AppHelper.checkCsrfToken(request, db, settings);

                        String ID = AppHelper.getParamString(request, "ID");

                        if (AppHelper.isBlank(ID)) {
                            throw new ConnectionException("Stock-Transfer Record Not Found");
                        }

                        Map<String, String> paramMaps = new HashMap<>();
                        paramMaps.put("TransferID", ID);
                        // Editable=1 and, for every user other than id 1, the user's location as
                        // SourceLocationID go into the shared query; the confirmation page below
                        // builds the same map, so the record is checked again under the same
                        // conditions it was shown with.
                        paramMaps.put("Editable", "1");

                        if (settings.getUserId() != 1) {
                            paramMaps.put("SourceLocationID", settings.getLocationId() + "");
                        }

                        ResultSetWrapper rs = db.query("SELECT " + DefaultReport.stockTransferQuery(settings.getSettingOrZero("StockIntakeEditLimit"), paramMaps));
                        // No row means the ID no longer meets those conditions, so nothing is
                        // changed.
                        if (!rs.next()) {
                            throw new ConnectionException("The Specified Stock-Transfer Record Not Found or its no longer reversable");
                        }

                        // Qty, DSID and SSID are read once and reused for both the check and the
                        // updates.
                        double Qty = rs.getRoundedDouble("Qty");
                        int DSID = rs.getInt("DSID");

                        int SSID = rs.getInt("SSID");

                        // The destination check applies only to received transfers, since only
                        // they added Qty to the destination. It runs before the transaction
                        // starts: with 4 units at the destination and Qty 6, 4-6 is -2 and the
                        // delete is refused.
                        if (rs.getInt("Recieved") == 1) {
                            ResultSetWrapper dsRS = db.query("select `UnitsInStock` from `stocks` where `ID`=" + DSID);
                            dsRS.next();
                            if (dsRS.getRoundedDouble("UnitsInStock") - Qty < 0) {
                                throw new ConnectionException("Some part of the product in the destination stock/" + settings.getWareHouseLabel() + " has been either sold or transfered and thus stock-transfer cannot be deleted");
                            }
                            dsRS.resetCursor();
                            dsRS = null;
                        }

                        db.beginTransaction();

                        // Reverses the receive: the destination loses Qty and the source regains
                        // it, with DateOfChange on both set to the date part of the transfer's
                        // DateTime.
                        if (rs.getInt("Recieved") == 1) {
                            db.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-" + Qty + "" + ",`DateOfChange`=date('" + rs.getString("DateTime") + "')" + " WHERE `ID` =" + DSID + " ");
                            db.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+" + Qty + " " + ",`DateOfChange`=date('" + rs.getString("DateTime") + "')" + " WHERE `ID` =" + SSID + " ");
                        }

                        // The transfer row is deleted whether or not it was received; an
                        // unreceived transfer leaves both stock rows unchanged.
                        db.executeUpdate("delete from  `stocktransfer` where `ID`=" + rs.getInt("ID"));

                        AppHelper.recordFormSubmission(request, db, settings);
                        // If the commit fails, the exception is caught below and the log,
                        // notification and header are all skipped.
                        if (!db.commitSafely()) {
                            throw new ConnectionException(db.getLastErrors());
                        }

                        // The same text, naming the transfer, quantity, product and both stock
                        // record IDs, goes to logActivity and to sendNotification.
                        String error = AppHelper.translateForLog(settings, "Deleted") + " " + AppHelper.translateForLog(settings, "Stock") + "-" + AppHelper.translateForLog(settings, "Transfer") + " " + AppHelper.translateForLog(settings, "Record") + " ID:" + ID + " Qty: " + Qty + " " + AppHelper.translateForLog(settings, settings.getProductLabel()) + ": " + rs.getString("Product") + " " + AppHelper.translateForLog(settings, "of") + " " + AppHelper.translateForLog(settings, "Source") + " " + AppHelper.translateForLog(settings, "Stock") + "-" + AppHelper.translateForLog(settings, "Record") + ": " + SSID + " " + AppHelper.translateForLog(settings, "and") + " " + AppHelper.translateForLog(settings, "Destination") + " " + AppHelper.translateForLog(settings, "Stock") + "-" + AppHelper.translateForLog(settings, "Record") + ": " + DSID + "";
                        AppHelper.logActivity(request, settings, db, error);

                        AppHelper.sendNotification(settings, db, 13, error);

                        // The on-screen header uses untranslated labels, unlike the log text.
                        settings.setHeaderBuffer("Deleted: Stock-Transfer Record ID:" + ID + " " + settings.getProductLabel() + ":" + rs.getString("Product") + " of "
                                + " Source Stock-Record: " + SSID + " and Destination Stock-Record: " + DSID + "");
                    }

                } catch (SQLException e) {
                    // As in the batch page, SQL failures are logged with the last query rather
                    // than shown.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, settings, getServletInfo());
                } catch (Exception e) {
                    settings.setErrorMessage(e.getMessage());
                }
                break;

                case 1:
                case 2:
                case 3:
                    // these modes render nothing
                    break;

            // This branch sits outside the try, so a ConnectionException here is not turned into
            // an error message; @SneakyThrows lets checked exceptions leave renderPage without a
            // throws clause.
            default:

                    String ID = AppHelper.getParamText(request, "ID");

                    if (AppHelper.isBlank(ID)) {
                        throw new ConnectionException("Stock-Transfer Record Not Found");
                    }

                    Map<String, String> paramMaps = new HashMap<>();
                    paramMaps.put("TransferID", ID);
                    paramMaps.put("Editable", "1");

                    if (settings.getUserId() != 1) {
                        paramMaps.put("SourceLocationID", settings.getLocationId() + "");
                    }
                    ResultSetWrapper rs = db.query("SELECT " + DefaultReport.stockTransferQuery(settings.getSettingOrZero("StockIntakeEditLimit"), paramMaps));
                    // Whether a row matched is judged by a blank ID column.
                    rs.next();
                    if (AppHelper.isBlank(rs.getString("ID"))) {
                        throw new ConnectionException("The Specified Stock-Transfer Not Found  or its no longer reversable");
                    }

                    IntCounter tf2 = new IntCounter(1);
                    String qty = AppHelper.formatQuantityRecorded(rs.getRoundedDouble("Qty"), rs.getString("Measure"), rs.getString("MeasureC"), tf2);

                    AppHelper.appendHtml(sb, " \n<table class=\"table table-condensed table-striped\" >");
                    AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.translate(settings, "Stock Transfer ID") + ": </td><td><span >" + rs.getString("ID") + "</span> </td></tr>");
                    AppHelper.appendHtml(sb, "<tr><td>" + settings.getProductLabel() + ":</td><td><span >" + rs.getString("Product") + "</span></td></tr>");
                    AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.translate(settings, "Quantity:  ") + "</td><td><span >" + qty + "</span></td></tr>");
                    AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.translate(settings, "Date/Time") + ": </td><td><span >" + rs.getString("DateTime") + " " + rs.getString("DateTime_") + "</span></td></tr>");

                    AppHelper.appendHtml(sb, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
                    AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.translate(settings, "Source Stock ID") + ": </td><td><span >  " + rs.getString("SSID") + "</span></td></tr>");
                    AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.translate(settings, "Source") + " " + settings.getWareHouseLabel() + ":</td><td><span >" + rs.getString("SourceWareHouse") + "</span></td></tr>");
                    // Office-location rows appear only when getMultiOfficeLocation returns 1;
                    // otherwise an empty string is appended.
                    AppHelper.appendHtml(sb, settings.getMultiOfficeLocation() == 1 ? "<tr><td>" + AppHelper.translate(settings, "Source") + " " + settings.getOfficeLocationLabel() + ":</td><td><span >" + rs.getString("SourceOfficeLocation") + "</span></td></tr>" : "");

                    AppHelper.appendHtml(sb, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
                    AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.translate(settings, "Destination Stock ID") + ": </td><td><span >  " + rs.getString("DSID") + "</span></td></tr>");
                    AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.translate(settings, "Destination") + " " + settings.getWareHouseLabel() + ":</td><td><span >" + rs.getString("DestWareHouse") + "</span></td></tr>");
                    AppHelper.appendHtml(sb, settings.getMultiOfficeLocation() == 1 ? "<tr><td>" + AppHelper.translate(settings, "Destination") + " " + settings.getOfficeLocationLabel() + ":</td><td><span >" + rs.getString("DestOfficeLocation") + "</span></td></tr>" : "");

                    AppHelper.appendHtml(sb, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
                    AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.translate(settings, "Remarks") + ": </td><td><span >" + rs.getString("Remarks") + "</span></td></tr>");
                    // Shows the user id followed by the full name looked up through settings.
                    AppHelper.appendHtml(sb, "<tr><td>" + AppHelper.translate(settings, "Transfered By") + ": </td><td><span >" + rs.getString("UserID") + " : " + settings.getUserFullName(rs.getInt("UserID")) + "</span></td></tr>");
                    AppHelper.appendHtml(sb, "</table> \n");

                    // The form posts back with rpMode 4, the transfer ID and revert=1, which is
                    // what the delete branch above requires; hiddenFormFields receives the script
                    // name read at the start.
                    AppHelper.appendHtml(sb, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                    AppHelper.hiddenFormFields(sb, mname, settings);
                    AppHelper.appendHtml(sb, "<input type=\"hidden\" name=\"ID\" value=\"" + rs.getString("ID") + "\"  /> ");
                    AppHelper.appendHtml(sb, "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>");
                    AppHelper.appendHtml(sb, "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Delete\"    />");
                    AppHelper.appendHtml(sb, "</form>");

        }

        // Modes 1 to 5 leave sb empty, so only the page title is written for them.
        AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "Delete  Stock-Transfer Record"), sb, mode);

    }

    @Override
    public String getServletInfo() {
        return "StockTransferDel";
    }

}
