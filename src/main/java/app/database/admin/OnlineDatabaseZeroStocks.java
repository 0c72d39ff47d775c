/*
 * Serves an administrative page that sets every positive stock quantity to zero and records each
 * change as a stock adjustment with a matching journal posting. renderPage checks the session and
 * lets only user ID 1 continue, then branches on rpMode. Modes 4 and 5 check the posted password
 * and the hour-bound account key before any data is changed. Every other mode draws the
 * confirmation form. Both paths fill one output buffer, which writeOutput sends at the end.
 */
package app.database.admin;

import app.error.ConnectionException;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.ledger.AccountingReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

import lombok.SneakyThrows;

/**
 * Both the plain path and the .jsp path reach this same servlet.
 */
@WebServlet(name = "OnlineDatabaseZeroStocks", urlPatterns = {"/OnlineDatabaseZeroStocks", "/OnlineDatabaseZeroStocks.jsp"})
public class OnlineDatabaseZeroStocks extends BaseServlet {

    // @SneakyThrows lets checked exceptions from the helper calls leave the method undeclared.
    // Failures inside the action branch are caught and shown to the user, but anything thrown
    // before the try block escapes to the caller.
    @Override
    @SneakyThrows
    public void renderPage(
            HttpServletRequest request,
            HttpServletResponse response,
            DbConnector db,
            SessionSettings session) {
		AppHelper.checkSession(request, response, session, db);
		// This check runs before the try block, so the ConnectionException is not caught by the
		// handlers below and propagates out of renderPage.
		if(session.getUserId()!=1) throw new ConnectionException("Usage not allowed");
		final String scriptName=AppHelper.getScriptName(request);
        StringBuilder output = new StringBuilder();
        int rpMode=AppHelper.getIntParam(request, "rpMode");
        switch(rpMode){
            case 4:
            case 5:
                try{
                    if (false) throw new SQLException();
                String UserPassword = AppHelper.getStringParam(request, "Password");
                // escape quotes and backslashes before the value goes into the query
                String safePassword = String.valueOf(UserPassword).replace("\\", "\\\\").replace("'", "''");
                // A row comes back only when the stored Password equals SHA-256 of
                // sha1(sha1(password)) joined with that row's salt `Sa`. No row means the password
                // is wrong, and processing stops before any stock is read.
                ResultSetWrapper rset = db.query("SELECT `UID`  from `users_pw` where `UID`="+session.getUserId()+" and `Password`="
                        + "sha2(concat( sha1(sha1('"+safePassword+"')),`Sa`),256) ");
                if (!rset.next()) {
                    rset.refreshRows();
                    throw new ConnectionException("Invalid Password.");
                }
                String key=AppHelper.getStringParam(request, "Key");
                // the expected key is the md5 of the account key and the current UTC hour
                if(AppHelper.isWeb){
                    // In web mode the secret comes from the client record matching the session's
                    // client ID. The posted key must equal the database-computed md5 exactly, and
                    // because the hour is part of the hashed text, a key only matches during that
                    // UTC hour.
                    rset = db.query("select md5(concat(`Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H'))) as `Key`,"
                        + "DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d %H') as `Time` from `erprev_posrev`.`clients2` where `ID`="+session.getClientId());
                    if (!rset.next()) {
                        throw new ConnectionException("Configuration error: Client info");
                    }
                    if(!key.equals(rset.getString("Key"))){
                        throw new ConnectionException("Invalid Key.");
                    }
                }else{//not web
                    // Outside web mode the first row of the local `key` table is used, with the
                    // same hour-bound md5 comparison.
                    rset = db.query("select md5(concat(`Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H'))) as `Key`"
                            + " from `key` limit 1");
                    if (!rset.next()) {
                        throw new ConnectionException("Configuration error: Client info");
                    }
                    if(!key.equals(rset.getString("Key"))){
                        throw new ConnectionException("Invalid Key. "+rset.getString("Time"));
                    }
                }
                // Only rows with a positive UnitsInStock are zeroed, so rows that are already zero
                // or negative are left as they are.
                rset = db.query("select `ID`,`UnitsInStock`,`UnitCostPrice`,`ToGCRate` from `stocks` where `UnitsInStock`>0");
                while (rset.next()) {
                    int StockID = rset.getInt("ID");
                    double Qty = rset.getRoundedDouble("UnitsInStock");
                    int type=1;
                         // The stock is cleared first, and then an adjustment row records the full
                         // quantity that was removed, stamped with UTC time and the acting user.
                         db.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = 0 "
                                + "WHERE `ID` ="+StockID+" ");
                        db.executeUpdate("INSERT INTO `stocks_adj` set `ID` =seq_next_val('stocks_adj')"
                            + ",`StockID`= '" + StockID + "'"
                            + ",`Type`= '" + type + "'"
                            + ",`DateTime`=UTC_TIMESTAMP() "
                            + ",`DateTime_`=UTC_TIMESTAMP() "
                            + ",`Qty`= '" + Qty + "'"
                            + ",`Remarks`= 'Zeroed Balances'"
                            + ",`UserID`='" + session.getUserId() + "'");
                        // This is read straight after the insert so that it names the adjustment
                        // row just written, which the journal entry and its description then
                        // reference.
                        int LastInserted_ID = db.getLastSequenceInsertId();
                        // The journal value is sign × Qty × UnitCostPrice × ToGCRate, and the sign
                        // is always +1 because type is fixed at 1. For example, 10 units at cost
                        // 2.5 with rate 1.2 posts 30.0, dated today.
                        AccountingReport.postJournal(request, db, session, LastInserted_ID, 23,
                                (type==1?1:-1) * (Qty) * rset.getRoundedDouble("UnitCostPrice") * rset.getRoundedDouble("ToGCRate"),
                                AppHelper.todayDate(), 
                                AppHelper.translate(session, "Stock Adjustment")+" "+AppHelper.translate(session, "with")+" ID:"+ LastInserted_ID
                                +" Qty:"+Qty+" on Stock-ID:"+StockID+"");
                }//end while loop
                rset.refreshRows();
                // This success header is reached only when the password check, the key check and
                // every row of the loop completed without throwing.
                session.setHeaderBuffer(AppHelper.translate(session, "Zero") + " " + AppHelper.translate(session, "all") + " "
                            + AppHelper.translate(session, "Stock balances") + "  " + AppHelper.translate(session,"done"));
                    AppHelper.logActivity(request, session, db, AppHelper.translate(session, "Zero") + " " + AppHelper.translate(session, "all") + " "
                            + AppHelper.translate(session, "Stock balances"));
                }catch(SQLException e){
                    // SQL failures are logged together with the last query run. Any other
                    // exception, including the invalid password or key errors, puts its message in
                    // the footer. Either way control falls through to appendReply.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());
                }catch(Exception e){session.setFooterBuffer(e.getMessage());}
                AppHelper.appendReply(output, session, null);
                break;
            default:
                //form
                AppHelper.searchBoxWithMode(output, session, scriptName, 5, new String[]{"validator", "pU.ps." + scriptName + ".config_edit_confirm"});
                // The submit goes ahead only if the browser confirm dialog returns true.
                AppHelper.appendHtml(output, "<script>"
                        + "   pU.ps."+scriptName+".config_edit_confirm=function()"
                               + "{return confirm('Are you sure of this action? It cannot be reversed afterwards');}"
                        + "</script>");
                AppHelper.appendHtml(output, "<div class=\"callout \">"
                        + "          <p >Zero all Stock Balances using stock-adjustments</p>"
                        + "</div>");
                AppHelper.appendLabeledTextInputMaxLength(output, session, true, AppHelper.translate(session,"Enter your password"),50,
                        new String[]{"name","Password","type","password"});
                // In web mode the key label also carries a link for requesting the account key.
                AppHelper.appendTextArea(output, session, "Key", "", AppHelper.translate(session,"Account Key")+(AppHelper.isWeb?
                        "<br/><a class='noaclickevent' target='blank' href='OnlineSendAccountKey' title='Request Account Key to be sent to email'>\n"
                                    + "Request Account Key\n"
                                    + "</a>":""), null, true, 
                        new String[]{"maxlength","100","rows", "2"});
                AppHelper.dataSearchFooter(output, session, scriptName, "Zero all Stock Balances",0);
                break;
        }
        // Both branches end here, and the current rpMode is passed along with the buffer and the
        // translated title.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session,"Zero all Stock Balances"), output, rpMode);
    }

    // This name also labels entries written by logSqlErrorNamed.
    @Override
    public String getServletInfo() {
        return "OnlineDatabaseZeroStocks";
    }

    }
