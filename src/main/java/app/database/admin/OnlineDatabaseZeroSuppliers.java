/*
 * Serves an administrative page that brings every nonzero supplier balance to zero by writing one
 * journal entry per supplier. After the session check, only user ID 1 may proceed. Modes 4 and 5
 * check the password and the hour-bound account key. Each supplier row then has its journal
 * parameters placed on the shared request, which is dispatched to SupplierJournalWriteServlet. Any
 * other mode shows the confirmation form, and writeOutput sends whichever output was built.
 */
package app.database.admin;

import app.error.ConnectionException;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.supplier.SupplierJournalWriteServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

import lombok.SneakyThrows;

@WebServlet(name = "OnlineDatabaseZeroSuppliers", urlPatterns = {"/OnlineDatabaseZeroSuppliers", "/OnlineDatabaseZeroSuppliers.jsp"})
public class OnlineDatabaseZeroSuppliers extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(
            HttpServletRequest request,
            HttpServletResponse response,
            DbConnector db,
            SessionSettings session) {
        AppHelper.checkSession(request, response, session, db);
        // This guard is outside the try block, so the exception leaves renderPage instead of
        // becoming a footer message.
        if (session.getUserId() != 1) {
            throw new ConnectionException("Usage not allowed");
        }
        final String scriptName = AppHelper.getScriptName(request);
        StringBuilder output = new StringBuilder();
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 4:
            case 5:
                try {
                    if (false) throw new SQLException();
                String UserPassword = AppHelper.getStringParam(request, "Password");
                // escape quotes and backslashes before the value goes into the query
                String safePassword = String.valueOf(UserPassword).replace("\\", "\\\\").replace("'", "''");
                // The check passes only when the stored hash equals SHA-256 of
                // sha1(sha1(password)) joined with the row's salt `Sa`. With no matching row,
                // nothing is changed.
                ResultSetWrapper rset = db.query("SELECT `UID`  from `users_pw` where `UID`=" + session.getUserId() + " and `Password`="
                        + "sha2(concat( sha1(sha1('" + safePassword + "')),`Sa`),256) ");
                if (!rset.next()) {
                    rset.refreshRows();
                    throw new ConnectionException("Invalid Password.");
                }
                String key=AppHelper.getStringParam(request, "Key");
                // the expected key is the md5 of the account key and the current UTC hour
                if(AppHelper.isWeb){
                    // The web-mode key is the md5 of the client's stored Key joined with the
                    // current UTC hour, so it matches only within that hour. The failure message
                    // shows that hour.
                    rset = db.query("select md5(concat(`Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H'))) as `Key`,"
                        + "DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d %H') as `Time` from `erprev_posrev`.`clients2` where `ID`="+session.getClientId());
                    if (!rset.next()) {
                        throw new ConnectionException("Configuration error: Client info");
                    }
                    if(!key.equals(rset.getString("Key"))){
                        throw new ConnectionException("Invalid Key. "+rset.getString("Time"));
                    }
                }else{//not web
                    // Outside web mode the secret is read from the first row of the local `key`
                    // table.
                    rset = db.query("select md5(concat(`Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H'))) as `Key`"
                            + " from `key` limit 1");
                    if (!rset.next()) {
                        throw new ConnectionException("Configuration error: Client info");
                    }
                    if(!key.equals(rset.getString("Key"))){
                        throw new ConnectionException("Invalid Key.");
                    }
                }
                // Positive and negative balances are both selected, and only suppliers already at
                // zero are skipped.
                rset = db.query("select `ID`,`SCurrentBal` from `suppliers` where `SCurrentBal`!=0");
                while (rset.next()) {
                    int supplierID = rset.getInt("ID");
                    double Amount = rset.getRoundedDouble("SCurrentBal");
                    // Type and Amount are derived from the sign of the balance. A balance of 150
                    // gives type 0 with Amount 150, while -80 gives type 1 with Amount 80, so the
                    // amount handed on is never negative.
                    int type=1;
                    if(Amount>0)type=0;
                    else
                        Amount=Amount*-1;
                    // The same request object is reused on every iteration, and each attribute is
                    // overwritten with the current supplier's values before the dispatch.
                    request.setAttribute("rpMode", 4);
                    request.setAttribute("directjounaltentry", "1");
                    request.setAttribute("SupplierID", supplierID);
                    request.setAttribute("Amount", Amount);
                    request.setAttribute("Currency", session.getCurrency());
                    request.setAttribute("Remarks", "Account Zeroed");
                    request.setAttribute("Type", type);
                    request.setAttribute("PatchSeconds", "true");
                    request.setAttribute("Date", AppHelper.todayDate());
                    // The journal servlet is given a fresh CapturingResponse rather than the real
                    // response, so its output is not written into this page.
                    dispatchQuietly(request, new CapturingResponse(), db, session, "/Supp_JournalWrite.jsp", SupplierJournalWriteServlet.class);
                }//end while loop
                // This runs once after every supplier has been dispatched.
                rset.refreshRows();
                // This success header is set only when every check and every dispatch finished
                // without an exception.
                session.setHeaderBuffer(AppHelper.translate(session, "Zero") + " " + AppHelper.translate(session, "all") + " "
                            + AppHelper.translate(session, "Supplier balances") + "  " + AppHelper.translate(session,"done"));
                    AppHelper.logActivity(request, session, db, AppHelper.translate(session, "Zero") + " " + AppHelper.translate(session, "all") + " "
                            + AppHelper.translate(session, "Supplier balances"));
                }catch(SQLException e){
                    // SQL errors are logged with the last query, and any other exception, such as
                    // a wrong password or key, shows its message in the footer. appendReply still
                    // runs afterwards.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());
                }catch(Exception e){session.setFooterBuffer(e.getMessage());}
                AppHelper.appendReply(output, session, null);
                break;
            default:
                //form
                AppHelper.searchBoxWithMode(output, session, scriptName, 5, new String[]{"validator", "pU.ps." + scriptName + ".config_edit_confirm"});
                AppHelper.appendHtml(output, "<script>"
                        + "   pU.ps." + scriptName + ".config_edit_confirm=function()"
                        + "{return confirm('Are you sure of this action? It cannot be reversed afterwards');}"
                        + "</script>");
                AppHelper.appendHtml(output, "<div class=\"callout \">"
                        + "          <p >Zero all " + session.getSupplierLabel() + " Balances using credit/dedit " + session.getFundNoteLabel() + "</p>"
                        + "</div>");
                AppHelper.appendLabeledTextInputMaxLength(output, session, true, AppHelper.translate(session,"Enter your password"),50,
                        new String[]{"name","Password","type","password"});
                // In web mode the key label also carries a link for requesting the account key.
                AppHelper.appendTextArea(output, session, "Key", "", AppHelper.translate(session,"Account Key")+(AppHelper.isWeb?
                        "<br/><a class='noaclickevent' target='blank' href='OnlineSendAccountKey' title='Request Account Key to be sent to email'>\n"
                                    + "Request Account Key\n"
                                    + "</a>":""), null, true, 
                        new String[]{"maxlength","100","rows", "2"});
                AppHelper.dataSearchFooter(output, session, scriptName, "Zero all " + session.getSupplierLabel() + " Balances", 0);
                break;
        }
        // Both branches finish here, with the title built from the session's supplier label.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Zero all " + session.getSupplierLabel() + " Balances"), output, rpMode);
    }

    // This name also tags entries written by logSqlErrorNamed.
    @Override
    public String getServletInfo() {
        return "OnlineDatabaseZeroSuppliers";
    }

}
