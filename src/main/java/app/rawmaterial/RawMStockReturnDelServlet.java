/*
 * Shows a returned raw-material stock record and lets the user revert it. With no special mode,
 * the record is loaded (limited to the user's location unless the session level is 1) and rendered
 * as a detail table, a note about the supplier journal, and a form. That form posts back with
 * rpMode 4, revert=1 and the record ID. The rpMode 4 and 5 branch then runs the reversal in one
 * transaction. Every mode ends by writing the shared buffer through the page template.
 */
package app.rawmaterial;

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

/**
 * Both the bare path and the .jsp form map to this same handler.
 */
@WebServlet(name = "RawM_StockIntakeReturnOutwardDel", urlPatterns = {"/RawM_StockIntakeReturnOutwardDel", "/RawM_StockIntakeReturnOutwardDel.jsp"})
public class RawMStockReturnDelServlet extends BaseServlet {

    // The session and module access are checked before any parameter is read. The mode switch runs
    // only after both checks return.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector db, SessionSettings sessions) {
        AppHelper.checkSession(req, resp, sessions, db);
        AppHelper.checkModuleAccess(req, sessions, db, "165", true);//module access
        StringBuilder sb = new StringBuilder();
        String scriptName = AppHelper.getScriptName(req);
        String access = "";
        // Modes 1 to 3 do nothing and render an empty body. Modes 4 and 5 share the revert path.
        // Any other value shows the record with its revert form.
        final int rpMode = AppHelper.getIntParam(req, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
           case 4:             
           case 5: 
                // Failures here are caught so the page still renders. SQL errors are logged with
                // the last query, other errors become the session error message, and both roll
                // back.
                try {  
                    final String p = AppHelper.getParam(req, "revert");   
                    if (AppHelper.isTrueValue(p)) {//checking if we were askd to revert
                        AppHelper.checkAccess(req, db, sessions);//verifying the user's access
                        final String docID = AppHelper.getIdParam(req, "ID");//getting the docID
                        // A blank ID throws, but the catch below turns that into an error message
                        // rather than a failed request.
                        if (AppHelper.isBlankValue(docID)){
                           throw  new ConnectionException("Record Not Found");   
                        }
                        Map<String, String> pMap = new HashMap<String, String>();//creating a new parameter holder
                        pMap.put("ID", docID);//setting the search document id number .
                        // Level 1 users can revert records at any location. Everyone else only
                        // finds records in their current location, and any other record reports as
                        // not found.
                        if (sessions.getLevel() != 1) {//not admin user
                            //restricting the result for set for the current selected user location
                            pMap.put("LocationID", sessions.getLocationId() + "");
                        }
                        //generating the query to execute
                        ResultSetWrapper rb = db.executeQuery("SELECT " + DefaultReport.buildStockReturnedQuery(pMap));
                        // The same not-found handling applies when the ID exists but is filtered
                        // out by location.
                        if (!rb.next()) {//if no results
                            throw new ConnectionException("The Specified  Record Not Found");
                        }
                        //Obtaining the stock id refference
                        final int stockID = rb.getInt("StockID");
                        //Obtaining the returned qty 
                        final double qty = rb.getDoubleValue("Qty");
                        // The stock update, the delete, the journal removal and the submission
                        // record all run inside this transaction. If commit returns false, the
                        // throw sends control to the catch, which rolls back.
                        db.beginTransaction();
                        //reversing the stock levels
                        db.executeUpdate("UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`+(" + qty + ") "
                                + ",`DateOfChange`=date('" + rb.getString("DateTime") + "')" 
                                + " WHERE `ID` =" + stockID + " ");
                        //deleting the returned quantity record
                        db.executeUpdate("delete from  `stocks_rawm_returned` where `ID`=" + docID);
                        //Removing ledger entrie 
                         AccountingReport.removeJournal(db, sessions, 0,AppHelper.parseIdInt(docID), 30);
                        //logging revet event
                        AppHelper.recordSubmission(req, db, sessions);
                        if (!db.commitTransaction()) {
                            throw new ConnectionException(db.getLastError());
                        }
                        //Logging the successfull revert operation
                        AppHelper.logActivity(req, sessions, db, AppHelper.translateWord(sessions, "Reverted") + " " + AppHelper.translateWord(sessions, "Returned") + "-"
                                + AppHelper.translateWord(sessions, "Stock") + "-" + AppHelper.translateWord(sessions, "Record") + " ID:" + docID
                                + " " + AppHelper.translateWord(sessions, "Qty") + ": " + qty + " "+AppHelper.translateWord(sessions, sessions.getMaterialLabel())+": " + rb.getString("Material")
                                + " " + AppHelper.translateWord(sessions, "of") + " " + AppHelper.translateWord(sessions, "Stock") + " "
                                + AppHelper.translateWord(sessions, "Record") + ": " + stockID + "");
                        //setting the success message
                        sessions.setSuccessMessage("Canceled/Reverted  Returned-Stock-Record ID:" + docID + " "
                                + "Qty: "+ qty+" Material:" + rb.getString("Material") + " of  Stock Record: " + stockID + "");
                    }
                } catch (SQLException ex) {
                    AppHelper.logSqlFailure(db.getLastQuery(), ex, sessions, getServletInfo());
                    db.rollbackSafely(getServletInfo());
                } catch (Exception ex) {
                    sessions.setErrorMessage(ex.getMessage());
                    db.rollbackSafely(getServletInfo());
                }
                break;
            default:
                String param = "ID";
                // This branch reads ID with getParamValue and performs no checkAccess call. A
                // blank value throws out of renderPage, because this branch has no local catch;
                // @SneakyThrows lets checked exceptions through.
                String docID = AppHelper.getParamValue(req, param);    
                if (AppHelper.isBlankValue(docID)){
                   throw  new ConnectionException(" Record Not Found");   
                }
                Map<String, String> pMap = new HashMap<String, String>();//creating a new parameter holder
                pMap.put(param, docID);
                if (sessions.getLevel() != 1) {//not admin user
                    //restricting the result for set for the current selected user location
                    pMap.put("LocationID", sessions.getLocationId() + "");
                }
                //generating the query to execute
                ResultSetWrapper rb = db.executeQuery("SELECT " + DefaultReport.buildStockReturnedQuery(pMap));
                if (!rb.next()) {
                    throw new ConnectionException("The Specified Record Not Found");
                }
                // Record values are HTML-escaped before insertion. The quantity is formatted with
                // two decimals.
                AppHelper.appendAlert(sb, "<table class=\"table table-condensed table-striped\">"
                        + "<tbody>"
                        + "<tr><td>" + AppHelper.translatePhrase(sessions, "Record ID") + ": </td><td>" + escapeHtml(rb.getString("ID")) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translatePhrase(sessions, "Stock ID") + ": </td><td>" + escapeHtml(rb.getString("StockID")) + "</td></tr>"
                        + "<tr><td>"+sessions.getMaterialLabel()+": </td><td>" + escapeHtml(rb.getString("Material")) + "</td></tr>"
                        + "<tr><td>"+sessions.getWarehouseLabel()+":</td><td>" + escapeHtml(rb.getString("WareHouse")) + "</td></tr>"
                        + "<tr><td>"+sessions.getSupplierLabel()+":</td><td>" + escapeHtml(rb.getString("Supplier")) + "</td></tr>"
                        + "<tr><td>"+sessions.getOfficeLocationLabel()+":</td><td>" + escapeHtml(rb.getString("OfficeLocation")) + "</td></tr>"
                        + "<tr><td>" + AppHelper.translatePhrase(sessions, "Quantity") + ": </td><td>" + AppHelper.formatQuantity(rb.getDoubleValue("Qty"),2) + "</td></tr>" 
                        + "<tr><td>" + AppHelper.translatePhrase(sessions, "Remarks") + ": </td><td>" + escapeHtml(rb.getString("Remarks")) + "</td></tr>" 
                        + "</tbody>"
                        + "</table>"
                );
                //Adding message that the supplier's debit entry is not updated
                AppHelper.appendAlert(sb, "<div class=\"callout callout-info\">"+AppHelper.translatePhrase(sessions,"Note that the")+" "+sessions.getSupplierLabel()+" "
                        +AppHelper.translatePhrase(sessions,"DEBIT")+" "+sessions.getJournalLabel()+" "+AppHelper.translatePhrase(sessions,"entry  registered when this stock  was returned will not be updated. To balance the")+" "+sessions.getSupplierLabel()+"'s account, "
                                + "you may have to write a CREDIT  journal for the "
                        + sessions.getSupplierLabel()+ "</div>");
                // The form posts back to this servlet and carries rpMode 4, which selects the
                // revert branch above.
                AppHelper.appendAlert(sb, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                // This adds the shared hidden fields for this script and session ahead of the
                // record-specific inputs.
                AppHelper.hiddenFormFields(sb, scriptName, sessions);
                //for reverse and delete operation
                AppHelper.appendAlert(sb, "<input  type=\"hidden\" name=\"ID\" value=\"" + escapeHtml(rb.getString("ID")) + "\"/>"
                        + "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                        + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Revert\"    />"
                        + "</form>");
                break;
        }
        // In modes 1 to 5 the buffer stays empty, so only the template and any session success or
        // error message appear.
        AppHelper.writeOutput(req, resp, db, sessions, AppHelper.translatePhrase(sessions, "Cancel  Returned-Stock Record"), sb, rpMode);//writing  the page content to the page template
    }

    @Override
    public String getServletInfo() {
        // This name also tags SQL failure logs and rollbacks in the revert branch.
        return "RawM_StockIntakeReturnOutwardDel";
    }

    // Escapes the five HTML-special characters, so a value can sit in element text or a quoted
    // attribute. String.valueOf turns a null column into the literal text "null". For example, a<b
    // & "c" becomes a&lt;b &amp; &quot;c&quot;.
    private static String escapeHtml(String value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

}
